package com.evsavo.fmm2019;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.evsavo.fmm2019.apkexpansion.XAPKFile;

import java.util.Locale;

import ixtanix.filing.FileManagerAndroid;
import ixtanix.java_util.JavaClassLoader;
import ixtanix.java_util.MainJavaObject;

/**
 * Displays the splash screen until the program has been fully loaded
 * this includes checking for the installation status
 * and then installing if required before finally
 * loading the main game program
 */


public class splashSi extends Activity {

    private static final String APP_TAG = "EvsaVo";

    private final int SPLASH_DISPLAY_LENGTH = 3500;

    //debug logging flag
    private boolean display_debug = false;

    private Language language;

    public ProgressDialog dialog=null;
    public boolean install_completed = false;
    // Set when the expansion files still need installing; the launch task then installs them
    // in the background before native initialisation.
    boolean install_expansion_files = false;
    // Holds the pending move to the next screen, which onDestroy removes.
    private final Handler handler = new Handler();

    //store a reference to the context to use
    public static Context local_context;

    //Class to load the native libraries
    NativeLibLoader native_lib_loader;

    //set the secure id, falling back to an id built from the device's
    //build properties when ANDROID_ID isn't available
    public void set_secure_id(){

        long secure_id = 0;

        if(display_debug)
            Log.i(APP_TAG, "splashSi::set_secure_id() - About to create SecureID");


        // Settings.Secure stores ANDROID_ID as a string, so getLong can only return a value when
        // that string parses as a decimal long; otherwise the default of 0 is returned and the
        // fallback below is used.
        secure_id =
                Settings.Secure.getLong(getContentResolver(), Settings.Secure.ANDROID_ID, 0);

        if(secure_id == 0) {

            //ANDROID_ID returned 0, so build a secondary ID as backup

            String second_chance_id =
                    "41" +
                    Build.BOARD.length() % 10 +  Build.BRAND.length() % 10 +
                    Build.CPU_ABI.length() % 10 + Build.DEVICE.length()  % 10 +
                    Build.DISPLAY.length()  % 10 + Build.ID.length()  %10 +
                    Build.MANUFACTURER.length()  % 10 +
                    Build.MODEL.length()  % 10 + Build.PRODUCT.length()  % 10 +
                    Build.TYPE.length()  % 10 + Build.SERIAL.length() % 10+
                    Build.USER.length()  % 10;

            if(display_debug)
                Log.i(APP_TAG, "splashSi::set_secure_id() - Backup SecureId (string format / using SERIAL): " + second_chance_id);

            // Every character in the string is a digit, so parseLong cannot fail on it. The value
            // is never 0, because it always starts with "41".
            secure_id = Long.parseLong(second_chance_id);

        }

        // This runs whether or not the native library loaded. An UnsatisfiedLinkError is caught
        // here, so onCreate can carry on without the native secure id being set.
        try {

            PISDLIB.PISDSetSecureId(secure_id);
        }
        //method will not be found if lib not loaded
        catch (UnsatisfiedLinkError e){
            if(display_debug)
                Log.i(APP_TAG, "splashSI::set_secure_id() - NDK lib not loaded");
        }

        if(display_debug)
            Log.i(APP_TAG, "splashSi::set_secure_id() - SecureId: " + secure_id);


    }


    public void showDialog() {

        if(display_debug)
            Log.i(APP_TAG, "showDialog() - Called");

        // The dialog is created once and reused afterwards. Later calls only show it again, so the
        // title, message and style are not changed by them.
        if(dialog==null){
            // The style only takes effect when it is set before the dialog is first shown.
            dialog = new ProgressDialog(this);
            dialog.setTitle(Language.get_instance().get_translation(9));
            dialog.setMessage(Language.get_instance().get_translation(10));
            dialog.setIndeterminate(true);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setCancelable(false);
            dialog.show();
        }
        else
            dialog.show();

    }

    public void dismissProgressDialog() {

        // isShowing is checked so that no dismiss is called on a dialog that has never been shown
        // or is already closed. This is also called from onDestroy.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        if(display_debug)
            Log.i(APP_TAG, "splashSi::onCreate() - Entered");

        //initialise the static context variable
        local_context = getApplicationContext();

        //Load our native libraries early, before going any further
        native_lib_loader = new NativeLibLoader();
        // The native libraries must be loaded before set_secure_id and before any other PISDLIB
        // call in this method. Calls made before that point would throw UnsatisfiedLinkError, and
        // only set_secure_id catches it.
        native_lib_loader.loadNativeLibs(local_context, this);

        //now check and set the secure ID
        set_secure_id();

        //check if we're being built for the tencent platform or not
        if(local_context.getString(R.string.inapp_store_frontend).equals("tencent")) {

            //Tencent Version

            //retreive the language
            this.language = Language.get_instance();

            //Override the language check for the Tencent version,
            //force Chinese
            this.language.set_language_as_chinese();

        }
        else {

            //Non Tencent Version

            // The language code comes from the JVM default locale.
            String language = Locale.getDefault().toString();

            this.language = Language.get_instance();

            this.language.set_language(language, true);
        }

        if(display_debug)
            Log.i(APP_TAG, "splashSi::onCreate() - set language completed");


        // The language is set before super.onCreate, so any translation lookups that follow
        // already use the chosen language.
        super.onCreate(savedInstanceState);

        //Check if main app activity has already started, if so jump there
        if ( PISDLIB.PISDGetDisplayWidth() != -1 && PISDLIB.PISDHasStartupErrorOccurred() == 0) {

            if(display_debug)
                Log.i(APP_TAG, "splashSi::OnCreate() - Program already running, jumping to main class instance");

            //need to force a blit here
            PISDLIB.PISDForceBlit();

            startActivity(new Intent(this, main.class));
            finish();

            //need to force a blit here
            PISDLIB.PISDForceBlit();

        } else {

            // The screen is kept on for the whole install and initialisation, because both can run
            // for a long time on this screen.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            if(display_debug)
                Log.i(APP_TAG, "splashSi::OnCreate() - About to check install state");

            //check the installation status
            installState installState_obj = installState.getInstance();

            // checkInstallSituation has to run before the static and instance getters below,
            // because those getters read its results.
            installState_obj.checkInstallSituation(getApplicationContext());

            boolean needs_install = installState.get_needs_install();
            boolean unable_to_find_disk_space = installState_obj.get_unable_to_find_disk_space();

            if(display_debug) {

                Log.i(APP_TAG, "splashSi::Storage Location used = " +
                        installState.get_install_dir_string());
            }


            /*FMF support */
            //At this point we need to set up the required FMF datafiles if applicable
            PISDLIB.PISDSetUsingFMFFiles(installState_obj.is_using_expansion_files());

            //pass each expansion file to the cpp before initialisation
            for(XAPKFile xapk_file : installState_obj.get_expansion_files()){

                String xapk_file_path = xapk_file.getFilePath(this);

                // Every expansion file is registered with the native side before PISDSetupDir and
                // before initialisation runs.
                PISDLIB.PISDAddFMFDataFile(xapk_file_path);

                //now flag SI comps data file if applicable
                if(xapk_file.containsSICompsData)
                    PISDLIB.PISDSetSICompsFMFDataFile(xapk_file_path.replace(".obb",""));
            }


            //the current activity needs to be registered here so it can run
            //any Java -> C++ communication during the install
            PISDLIB.PISDRegisterCurrentActivity(this);

            //set up the installation location and base data location for
            //use during the file install
            PISDLIB.PISDSetupDir(installState.get_install_dir_string(),
                    installState.get_install_base_dir_string());

            // The root data folder is the base install directory with "/installed/" appended.
            FileManagerAndroid.setRootDataFolder(installState.get_install_base_dir_string() + "/installed/");

            if(display_debug)
                Log.i(APP_TAG, "splashSi::OnCreate() - After check install state");


            if(display_debug)
                Log.i(APP_TAG,
                        "splashSi::OnCreate() - initial install state: needs_install (" + needs_install +
                                "), unable_to_find_disk_space (" + unable_to_find_disk_space + ")");

            //this can differ from needs_install when a download still needs to be unpacked
            boolean really_install_files = needs_install;

            if(!needs_install)
            {
                if(display_debug) Log.i(APP_TAG, "splashSi::OnCreate() - we don't need to install");

                //the download may still need to be unpacked even if no install is needed
                if(installState_obj.get_unpack_download_required()) {

                    if(display_debug) Log.i(APP_TAG, "splashSi::OnCreate() - but we do need to unpack the download");

                    really_install_files = true;

                }


            }
            else {

                //check the install situation a second time
                if(needs_install && installState_obj.get_unpack_download_required()) {

                    // When a download is waiting to be unpacked, the install state is checked
                    // again and both flags are refreshed. The later branches therefore act on the
                    // second result, not the first.
                    installState_obj.checkInstallSituation(getApplicationContext());

                    needs_install = installState.get_needs_install();

                    really_install_files = needs_install;

                    unable_to_find_disk_space = installState_obj.get_unable_to_find_disk_space();

                    if(display_debug) Log.i(APP_TAG,
                            "splashSi::OnCreate() - secondary install state: needs_install (" + needs_install +
                                    "), unable_to_find_disk_space (" + unable_to_find_disk_space + ")");
                }
            }

            // A shortage of disk space takes priority over every install path. The warning's OK
            // button exits the process.
            if (unable_to_find_disk_space) {

                //not enough disk space? no point trying again
                setContentView(R.layout.splashscreen);
                displayStartupWarning();
            }
            else {

                //check if using expansion files but these aren't installed yet
                if (installState_obj.is_using_expansion_files()
                        && !installState_obj.are_expansion_files_installed()) {

                    setContentView(R.layout.splashscreen);

                    // The install runs in the background, at the start of the initialisation
                    // task below; a failed install shows the install failure warning instead.
                    install_expansion_files = true;

                } else if (really_install_files) {

                    if(display_debug) Log.i(APP_TAG, "splashSi::OnCreate() - needs install carry out unzip files async");

                    setContentView(R.layout.splashscreen);

                    // The unzip task takes over the rest of the launch, and its onPostExecute
                    // decides what happens next. The version and init steps below are skipped on
                    // this path.
                    new unzipFilesAsync().execute();

                    //return so we don't carry on to method below
                    return;

                } else {

                    setContentView(R.layout.splashscreen);

                    if(display_debug) Log.i(APP_TAG, "splashSi::OnCreate() - Install Present starting game");

                }

                // The Android version is sent to the native side before initialisation starts. The
                // unzip path does the same thing inside completeLaunchAfterInstall.
                PISDLIB.PISDSetAndroidVersion(android.os.Build.VERSION.SDK_INT);

                //initialise the game in the background while the splash screen shows
                new displaySplashPageUntilLaunchCompleted().execute();

            }

	    }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onDestroy() {

        //avoid any "activity has leaked window" bugs
        dismissProgressDialog();
        handler.removeCallbacksAndMessages(null);

        super.onDestroy();


    }

    /*
     * This could occur during the startup process,
     * so check that the Activity hasn't been destroyed
     * and isn't finishing before showing the dialog.
     */
    public void displayStartupWarning() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        final AlertDialog alertDialog = alertDialogBuilder.create();

        String alert_title = Language.get_instance().get_translation(11);
        String alert_message = Language.get_instance().get_translation(12);

        alertDialog.setTitle(alert_title);
        alertDialog.setMessage(alert_message);

        final String ok_string = Language.get_instance().get_translation(16);

        runOnUiThread(new Runnable() {
            public void run() {

                // The dialog is shown only if the activity is still alive at the moment this
                // Runnable runs, which can be later than the call.
                if( !isDestroyed() && !isFinishing() ){


                    // set the button
                    alertDialog.setButton(
                            AlertDialog.BUTTON_POSITIVE,
                            ok_string,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    splashSi.this.finish();
                                    // System.exit ends the whole process after finish, so no task
                                    // or activity from this launch keeps running.
                                    System.exit(0);
                                }
                            });

                    //lastly show the dialog window
                    alertDialog.show();

                }
            }

        });


    }

    /*
     * Display an alert to the user if, due to any reason.
     * the installation was unable to complete,exit upon ok
     *
     * method is run on the ui thread for same reason as displayStartupWarning
     * above.
     */
    public void displayInstallFailureWarning() {

        if(display_debug) Log.i(APP_TAG, "splashSi::displayInstallFailureWarning() - called");

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        final AlertDialog alertDialog = alertDialogBuilder.create();

        String alert_title = Language.get_instance().get_translation(13);
        String alert_message = Language.get_instance().get_translation(14);

        alertDialog.setTitle(alert_title);
        alertDialog.setMessage(alert_message);

        final String ok_string = Language.get_instance().get_translation(16);

        runOnUiThread(new Runnable() {
            public void run() {

                // set the button
                alertDialog.setButton(
                        AlertDialog.BUTTON_POSITIVE,
                        ok_string,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                splashSi.this.finish();
                                System.exit(0);
                            }
                        });

                //lastly show the dialog window
                alertDialog.show();
            }

        });


    }

    /*
     * Display an alert to the user if the installation completed but with issues.
     *
     * Offer the user the ability to exit and open the support page
     * or continue launching the game
     *
     * method is run on the ui thread for same reason as displayStartupWarning
     * above.
     */
    public void displayInstallIssuesWarning() {

        if(display_debug) Log.i(APP_TAG, "splashSi::displayInstallFailureWarning() - called");

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        String alert_title = Language.get_instance().get_translation(18);
        String alert_message = Language.get_instance().get_translation(47);

        alertDialogBuilder.setTitle(alert_title);
        alertDialogBuilder.setMessage(alert_message);
        alertDialogBuilder.setCancelable(false);

        final String ok_string = Language.get_instance().get_translation(49);
        final String cancel_string = Language.get_instance().get_translation(48);

        runOnUiThread(new Runnable() {
            public void run() {

                // The builder is configured inside the UI-thread Runnable, and create and show
                // happen there too.
                alertDialogBuilder.setPositiveButton(ok_string,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // open the support link and close current activity

                                Uri uriUrl = Uri.parse("https://support.example/hc/sections/mobile-help");
                                Intent intentBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                                startActivity(intentBrowser);

                                //close this activity
                                splashSi.this.finish();
                                System.exit(0);
                            }

                        });

                alertDialogBuilder.setNegativeButton(cancel_string,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //continue to the rest of the launch process
                                launchGameIntent();
                            }
                        });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                //lastly show the dialog window
                alertDialog.show();
            }

        });

    }

    /*
     * After a successful install these tasks are completed, just before the
     * game intro screen is shown.
     */

    public void completeLaunchAfterInstall() {


        if(display_debug)
            Log.i(APP_TAG,"splashSi::completeLaunchAfterInstall() - active");

        //set the android version in the native code
        PISDLIB.PISDSetAndroidVersion(android.os.Build.VERSION.SDK_INT);

        //retrieve the display metrics for logging
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        if(display_debug)
            Log.i(APP_TAG,"splashSi::completeLaunchAfterInstall() - Real Width: "
                    + metrics.widthPixels + ", Real Height: " + metrics.heightPixels);

    }

    //refactored code for launching the next activity
    //in all scenarios
    public void launchGameIntent() {

        //initialise the static context variable
        local_context = getApplicationContext();

        //discover Tencent frontend needed flag
        if(local_context.getString(R.string.inapp_store_frontend).equals("tencent")) {

            //Tencent Version

            //Now go to Tencent page
            startActivity(new Intent(this,
                    splashTencent.class));

            // finish is called right after the next activity is started, so this splash does not
            // stay on the back stack.
            finish();

            if(display_debug) Log.i(APP_TAG, "SplashSi::Thread::run()) - Moving to next Intent (splashTencent)");


        }
        else {

            //Non Tencent Version

            startActivity(new Intent(this,
                    splashLegal.class));

            finish();

            if(display_debug) Log.i(APP_TAG, "SplashSi::Thread::run() - Moved to next Intent (splashLegal)");

        }
    }


    //calls installState to begin installation
    public boolean attemptInstall() {

        if(display_debug) Log.i(APP_TAG, "splashSi::attemptInstall() - Started");

        // The result is true only when installState reports success. Only then are the
        // post-install steps run.
        if (installState.getInstance().attemptInstall()) {

            if(display_debug) Log.i(APP_TAG, "splashSi::attemptInstall() - Install Completed");

            completeLaunchAfterInstall();

            return true;

        } else {

            if(display_debug) Log.i(APP_TAG, "splashSi::attemptInstall() - Install Failed");

            return false;

        }

    }


    //calls installState to check if installation had issues
    public boolean checkInstallerHadErrors() {

        if(display_debug) Log.i(APP_TAG, "splashSi::checkInstallerHadErrors() - Started");

        // The check is made after attemptInstall, so errors that did not stop the install still
        // get reported.
        if (installState.getInstance().was_installer_error_found()) {

            if(display_debug) Log.i(APP_TAG, "splashSi::checkInstallerHadErrors() - Installer had errors");

            return true;

        } else {

            if(display_debug) Log.i(APP_TAG, "splashSi::installerHadErrors() - Installer had no errors");

            return false;

        }

    }

    /*
     * Builds a readable device name from the manufacturer and model
     */
	
	
	public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // If the model already begins with the manufacturer, the manufacturer is not repeated. For
        // example, manufacturer "samsung" with model "samsung SM-X" gives "Samsung SM-X". The test
        // is case-sensitive.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private String capitalize(String s) {
        // A null or empty string gives "". Only the first character is changed, and the rest is
        // kept exactly as it was.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    class displaySplashPageUntilLaunchCompleted extends AsyncTask<String, String, String> {


        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... aurl) {

            if (install_expansion_files) {
                install_completed = attemptInstall();
                if (!install_completed)
                    return null;
            }

            DisplayMetrics metrics = new DisplayMetrics();

            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int Width = metrics.widthPixels;
            int Height = metrics.heightPixels;
            float Xdpi = metrics.xdpi;
            float Ydpi = metrics.ydpi;

            // From API 19 on, getRealSize is used to get the full display size, including areas
            // taken by system bars. The DPI values still come from metrics.
            if (android.os.Build.VERSION.SDK_INT >= 19) {

                //make sure we get the full screen resolution on devices
                //with navigation bars etc

                try {
                    Point outPoint = new Point();

                    getWindowManager().getDefaultDisplay().getRealSize(outPoint);

                    Width = outPoint.x;
                    Height = outPoint.y;
                    Xdpi = metrics.xdpi;
                    Ydpi = metrics.ydpi;


                } catch (NoSuchMethodError e) {

                    //can't find it use defaults
                    Width = metrics.widthPixels;
                    Height = metrics.heightPixels;
                    Xdpi = metrics.xdpi;
                    Ydpi = metrics.ydpi;

                    Log.i(APP_TAG, "fmm2019::onCreate() - can't find getRealSize() method, use defaults");

                }

            }

            if(display_debug) Log.i(APP_TAG, "splashSi::displaySplashPageUntilLaunchCompleted" +
                    " - " +
                    "doInBackground() - " +
                    "" +
                    "Real Width: " + Width + ", Real Height: " + Height + "XDpi: " +
                    Xdpi + "YDPI: " + Ydpi);



            //object giving C++ access to the java class loader
            MainJavaObject main_object = new MainJavaObject() {

                @Override
                public JavaClassLoader getJavaClassLoader() {

                    //Specifies the class loader that the JavaClassLoader
                    //will use to load the requested class
                    return new JavaClassLoader(
                            displaySplashPageUntilLaunchCompleted.class.getClassLoader());

                }
            };


            PISDLIB.PISDSetDeviceName(getDeviceName());

            //this call initialises the game with the display size and dpi,
            //the first argument gives access to the java class loader
            PISDLIB.PISDInitialise(main_object, Width, Height, Xdpi, Ydpi);

            PISDLIB.PISDCheckMobileQQInstalled();
            PISDLIB.PISDCheckWeChatInstalled();

            return null;
        }


        @Override
        protected void onProgressUpdate(String... progress) {

        }

        @Override
        protected void onPostExecute(String unused) {

            if (install_expansion_files && !install_completed) {
                displayInstallFailureWarning();
                return;
            }

            //Jump onto the next page once a period of time has passed
            handler.postDelayed(
                    new Runnable() {
                        public void run() {

                            //check that initialisation completed without errors
                            if ( PISDLIB.PISDGetDisplayWidth() != -1 &&
                                    PISDLIB.PISDHasStartupErrorOccurred() == 0) {

                                if(display_debug)
                                    Log.i(APP_TAG,"splashSi::completeLaunchAfterInstall() - " +
                                            "No problems initialising app?");

                                launchGameIntent();

                            } else {

                                if(display_debug)
                                    Log.i(APP_TAG, "splashSi::completeLaunchAfterInstall() - " +
                                            "Big Problems, unable to initialise main game data");


                                displayStartupWarning();

                            }

                        }
                    },
                    SPLASH_DISPLAY_LENGTH);

        }





    }



    /**
     * If this app needs to unzip files on first startup, this
     * async task unzips the program data files (as it takes a long time).
     */

    class unzipFilesAsync extends AsyncTask<String, String, String>  {

        /**
         * This field hides the activity's install_completed. Only this task's copy is set here and
         * read in onPostExecute.
         */
        boolean install_completed=false;
        boolean install_errors_found = false;

        @Override
        protected void onPreExecute(){

            Runnable runnable = new Runnable() {
                public void run() {
                    showDialog();
                }
            };
            // onPreExecute already runs on the UI thread, so this just posts showDialog to run a
            // little later on that same thread.
            runOnUiThread(runnable);

        }


        @Override
        protected String doInBackground(String... Url) {

            //Do install
            try {


                if(display_debug)
                    Log.i(APP_TAG, "SplashSi::Thread::run() - doInBackground() starting");

                //carry out the installation or unpack of download
                //returns true if we completed the process,
                //false if there were problems
                install_completed = attemptInstall();

                //check for silent errors during the install
                install_errors_found = checkInstallerHadErrors();

            }

            catch (NullPointerException e){
                if(display_debug)
                    Log.i(APP_TAG,"doInBackground() - NULL POINTER Exception occurred -");

                if(e.getMessage()!=null && display_debug)
                    Log.i(APP_TAG, e.getMessage());

                // Any exception counts as a failed install, and the failure warning then exits the
                // app. install_errors_found keeps its value and does not matter once
                // install_completed is false.
                install_completed = false;

            }

            catch (Exception e){
                //exception occurred, flag as unable to install, so we'll exit the app
                if(display_debug)
                    Log.i(APP_TAG,"doInBackground() - Exception occurred -");

                if(e.getMessage()!=null && display_debug)
                    Log.i(APP_TAG, e.getMessage());

                install_completed = false;

            }

            return null;
        }


        @Override
        protected void onPostExecute(String unused) {

            //we've finished so remove the spinner dialogue
            runOnUiThread(new Runnable() {
                public void run() {
                    // The dialog is left alone if the activity is already finishing.
                    if (splashSi.this.isFinishing()) {
                        return;
                    }
                    dismissProgressDialog();
                }
            });

            // When the install completed with errors, the user chooses whether to continue. No
            // launch happens automatically.
            if ( install_completed && install_errors_found ) {

                //install was successful but some errors were noticed,
                //giving the user the option to attempt to play anyway

                if(display_debug)
                    Log.i(APP_TAG,"SplashSi::Thread::run() - install completed, but errors were found");

                //Do not launch intent, display installation issues warning instead
                displayInstallIssuesWarning();

            }

            else if ( install_completed ){

                if(display_debug)
                    Log.i(APP_TAG,"SplashSi::Thread::run() - install completed");

                launchGameIntent();

            } else {

                Log.i(APP_TAG,"SplashSi::Thread::run() - Problem with install, aborting");

                displayInstallFailureWarning();

            }

        }

    }

}
