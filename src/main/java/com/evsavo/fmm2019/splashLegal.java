/*
 * Shows the legal splash screen for a fixed delay, then opens the logos screen and closes itself.
 * It can also start background downloads of update data into the install directory. onCreate picks
 * the layout by language, picks the config URL by store front end, and reads the install base
 * directory that every download path is built from. When download_config_file is set,
 * downloadFileAsync saves the update config file, and on success its onPostExecute builds the icon
 * name and URL and starts downloadImageFileAsync. When download_extra_images is set,
 * downloadExtraImageFilesAsync picks the installed skin from marker files and fetches that skin's
 * two survey images. Both image tasks download only on WiFi, skip files already on disk and report
 * through the activity's shared download_error flag.
 */
package com.evsavo.fmm2019;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class splashLegal extends Activity { 

	
    /**
     * Log tag used for every message written here.
     */
    private static final String APP_TAG = "FMApp";
    private final int SPLASH_LEGAL_DISPLAY_LENGTH = 3500; // 3.5 sec wait time
    /**
     * Install base directory, set in onCreate from installState; every download target path is
     * built from it.
     */
    public String base_directory;
    /**
     * Default only; onCreate overwrites it on both branches before any download starts, and
     * downloadFileAsync reads this field rather than the URL handed to execute.
     */
    public String file_url = "https://updates.example/fm20_mobile/update_data/android/update_all.txt";
   
    /**
     * Name the config file gets under base_directory/installed/update_data; while downloading it
     * is written as this name plus ".part".
     */
    public String download_file_name = "new_update.txt";
    public boolean display_debug = false; // Set true to display logcat information
    /**
     * Shared error flag, written by downloadImageFileAsync and downloadExtraImageFilesAsync;
     * downloadFileAsync declares its own flag of the same name.
     */
    boolean download_error = false;
    /**
     * Off by default, so the config download starts only if this is set true; onCreate also forces
     * it off on a Hudl 2.
     */
    boolean download_config_file = false;
    

    /**
     * Icon file name, set by downloadFileAsync.onPostExecute and read by downloadImageFileAsync
     * both as the saved file name and in its log lines.
     */
    public String update_config_icon = "";
    /**
     * Full icon URL, built from update_config_icon just before downloadImageFileAsync starts; that
     * task reads this field rather than its argument.
     */
    public String update_config_url = "";
    
    boolean download_extra_images = false; // Survey images
    // Holds the pending switch to the logos screen, which onDestroy removes.
    private final Handler handler = new Handler();
    
    /**
     * Two URLs per skin, in the order 1080p, hvga, ipad, retina, wvga, so each skin's pair starts
     * at an even index (0, 2, 4, 6, 8). Within a pair the background image comes before the
     * content image, matching the order of extra_images_file_names.
     */
    public String[] extra_images_file_urls = new String[] {"https://updates.example/fm19_mobile/update_data/survey/1080p_skin/item_link_bg.png", 
													"https://updates.example/fm19_mobile/update_data/survey/1080p_skin/item_link_content.png",
													"https://updates.example/fm19_mobile/update_data/survey/hvga_skin/item_link_bg.png",
													"https://updates.example/fm19_mobile/update_data/survey/hvga_skin/item_link_content.png",
													"https://updates.example/fm19_mobile/update_data/survey/ipad_skin/item_link_bg.png",
													"https://updates.example/fm19_mobile/update_data/survey/ipad_skin/item_link_content.png",
													"https://updates.example/fm19_mobile/update_data/survey/retina_skin/item_link_bg.png",
													"https://updates.example/fm19_mobile/update_data/survey/retina_skin/item_link_content.png",
													"https://updates.example/fm19_mobile/update_data/survey/wvga_skin/item_link_bg.png",
													"https://updates.example/fm19_mobile/update_data/survey/wvga_skin/item_link_content.png"
												 };
	/**
	 * Local names for the two images of a pair, chosen by position in the pair: the first URL
	 * fetched is saved as item_link_bg.png and the second as item_link_content.png.
	 */
	public String[] extra_images_file_names = new String[] { "item_link_bg.png", "item_link_content.png"};
    
	@Override
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        
        // French gets its own layout; any other language uses the default one.
        if (Language.get_instance().get_language() == Language.LANGUAGE.FRENCH)
        {
        	setContentView(R.layout.fra_splashlegal); 
        }
        else
        {
        	setContentView(R.layout.splashlegal); 
        }
        
        // Application context, used for the resource string and for the install check below.
        Context context = getApplicationContext();
        
        // Store front end string from resources; only the exact value "tencent" selects the mirror
        // URL.
        String inapp_store_frontend = context.getString(R.string.inapp_store_frontend);
        
        if (inapp_store_frontend.equals("tencent"))
        {
        	file_url = "https://mirror.example/fmm2019/update_data/android/update_all.txt";
        }
        else
        {
        	file_url = "https://updates.example/fm20_mobile/update_data/android/update_all.txt";
        }
        
        installState install_state = installState.getInstance();
    	// checkInstallSituation runs before the base directory is read. base_directory has to be
    	// set before any task starts, because every target path is built from it.
    	install_state.checkInstallSituation(context);
    	base_directory = installState.get_install_base_dir_string();
        
        if (is_hudl_2())
        {
        	// Hudl 2 skips the update config download
        	download_config_file = false;
        }
        if (download_config_file)
    	{    		
    		// The URL argument is passed but the task reads file_url itself; its onPostExecute
    		// chains the icon download.
    		new downloadFileAsync().execute(file_url);
    	}
        
        if (download_extra_images)
        {
        	Log.i(APP_TAG, "doInBackground() - Calling downloadExtraImageFiles");
        	// The whole URL array is passed; the task itself picks the pair for the installed
        	// skin.
        	new downloadExtraImageFilesAsync().execute(extra_images_file_urls);
        }
        
        // The switch happens after SPLASH_LEGAL_DISPLAY_LENGTH whether or not any download has
        // finished; the screen does not wait for them.
        handler.postDelayed(new Runnable(){
            @Override
            public void run() {
                /* Start the logos screen. */
            		Intent intent = new Intent(splashLegal.this, logosLegal.class);
            		splashLegal.this.startActivity(intent);
            		// finish takes this splash off the back stack, so Back from the logos screen
            		// does not return here.
            		splashLegal.this.finish();
            }
        }, SPLASH_LEGAL_DISPLAY_LENGTH);
    }
	
	 @Override
	 public void onDestroy() {
		 // Leaving with Back before the switch drops it, so the logos screen is not opened.
		 handler.removeCallbacksAndMessages(null);
		 super.onDestroy();
	 }

	 @Override
	 public void onConfigurationChanged(Configuration newConfig) {
		 // Only hands the change to the superclass; nothing here reacts to it.
		 super.onConfigurationChanged(newConfig);
	 } 
	 
	 
	 
	// Returns 1 for WiFi, 0 for mobile data, -1 when no connection is available
		protected int testNetworkConnection()
		{
			// A null service is treated the same as having no connection.
			final ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

			if (conMgr == null)
			{
				return -1;
			}

			// getActiveNetworkInfo gives null when there is no default network, which falls
			// through to the final return of -1.
			final NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

			if (activeNetwork != null)
			{
				// A network that is still connecting counts here, so its type is returned as if it
				// were connected.
				if (activeNetwork.isConnectedOrConnecting())
				{
					if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
					{
						if (display_debug) {Log.i(APP_TAG,"testNetworkConnection() - WiFi");}
						return 1;
					}

					else if	(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
					{
						if (display_debug) {Log.i(APP_TAG,"testNetworkConnection() - 3g/4g mobile network");}
						return 0;
					}
				}
				else
				{

					if (display_debug) {Log.i(APP_TAG,"testNetworkConnection() - not connecting to network");}
					return -1;
				}
			}

			// Reached when there is no active network, or when the network is connected but is
			// neither WiFi nor mobile, such as Ethernet; both cases give -1.
			if (display_debug) {Log.i(APP_TAG,"testNetworkConnection() - Connection not available");}
			return -1;
		}
		
		boolean is_hudl_2()
		{
			boolean isHudl2 = false;
			
			
		    // Exact, case-sensitive match of Build.DEVICE against one device name; every other
		    // device gives false.
		    if (Build.DEVICE.equals("HTF8A4"))
		    {
		    	isHudl2 = true;
		    }

		    return isHudl2;
		}
		
		// Downloads the update config file, then starts the icon image download
	   class downloadFileAsync extends AsyncTask <String, String, String> {
	    	
	    	// This task's own flag, which hides the activity's: the other tasks set that one, so
	    	// they cannot change what this task's onPostExecute reads.
	    	boolean download_error = false;
	    	
	    	
	        /**
	         * Clears this task's own flag before doInBackground starts, so each execution begins
	         * without an error.
	         */
	        protected void onPreExecute() {

	            super.onPreExecute();
	            download_error = false; // Initially Assume no download error
	        }

	        /**
	         * The aurl arguments are never read; the URL comes from file_url, and the target from
	         * base_directory and download_file_name.
	         */
	        protected String doInBackground (String... aurl)
	        {

	        	
	            // Number of bytes returned by each read in the copy loop.
	            int count;
	            
	            try 
	            {
	            	if (display_debug) {Log.i(APP_TAG,"doInBackground() - Connecting to: " + file_url);}
	            	URL url = new URL(file_url);
	                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	                connection.setRequestMethod("GET");
	                connection.connect(); 
	                
	                if (display_debug) {Log.i(APP_TAG,"doInBackground() - Connection established");}

	                
	                // getContentLength returns -1 when the server sends no length.
	                int iLengthOfFile = connection.getContentLength();
	                 

	                // A missing length is replaced by a positive value so that only a reported
	                // length of exactly zero counts as an error; the value is not used after these
	                // checks.
	                if (iLengthOfFile < 0)
	                {
	                	iLengthOfFile = 125829120; // Unknown length, assume a non-zero size
	                }
	                
	                // A zero length ends the task with the error set before any file is touched,
	                // so the existing config file stays in place.
	                if (iLengthOfFile == 0)
	                {
	                	if (display_debug) {Log.i(APP_TAG,"doInBackground() - Zero length file for download?");}
	                	download_error = true;
	                	connection.disconnect();
	                	return null;
	                }
	                
	                String target_location = base_directory + "/installed/update_data";
	                if (display_debug) {Log.i(APP_TAG,"doInBackground() - Download target file: (" + target_location + ") " + download_file_name );}
	                
	                File file = new File(target_location, download_file_name);
	                // The mkdirs result is not checked; if the folder cannot be made, opening the
	                // output stream throws FileNotFoundException, which is handled below as a
	                // download error.
	                if (!file.getParentFile().exists()) {
	                	file.getParentFile().mkdirs();
	                	if (display_debug) {Log.i(APP_TAG,"doInBackground() - making parent directory");}
	                }
	                // The new file is written beside the old one and replaces it only once the
	                // transfer has completed, so a failed download keeps the previous version.
	                File part = new File(target_location, download_file_name + ".part");
	                
	                // Both streams close at the end of this block, before finally disconnects the
	                // connection.
	                try (FileOutputStream output = new FileOutputStream(part); InputStream input = connection.getInputStream())
	                {
	                if (display_debug) {Log.i(APP_TAG,"doInBackground() - output and input streams created");}
	     
	                // One 1024-byte buffer is reused on every pass of the loop.
	                byte data[] = new byte[1024];
	                
	                // Copies in chunks of up to 1024 bytes until read reports the end of the
	                // stream with -1.
	                while ((count = input.read(data, 0, data.length)) > 0) 
	                {
	                    output.write(data, 0, count);
	                }
	                }
	                catch (IOException e)
	                {
	                	// Removes the partial file, then rethrows so an outer catch sets
	                	// download_error.
	                	part.delete();
	                	throw e;
	                }
	                finally
	                {
	                	// Disconnects whether the copy succeeded or threw.
	                	connection.disconnect();
	                }
	                
	                // Reached only after the copy finished without an exception, since any
	                // IOException from it was rethrown past here.
	                if (file.exists())
	                {
	                	file.delete();
	                	if (display_debug) {Log.i(APP_TAG,"doInBackground() - deleted existing instance of file");}
	                }
	                part.renameTo(file);
	                
	                if (display_debug) {Log.i(APP_TAG,"doInBackground() - Download completed ok");}
	                // Set only when every step above ran without an exception.
	                download_error = false;
	                    
	            } catch (NullPointerException e) { 
	            	// Each catch logs only when display_debug is set and always marks the download
	            	// as failed; none rethrows, so doInBackground always returns normally.
	            	if (display_debug)
	            	{
	            		Log.i(APP_TAG,"doInBackground() - NULL POINTER Exception occurred -");
	            		if (null != e.getMessage())
	            		{
	            			Log.i(APP_TAG,e.getMessage()); 
	            		}
	            	}
	            	
	            	download_error = true;
	            } 
	            
	            catch (FileNotFoundException e) {
	            	// FileNotFoundException is a subclass of IOException, so Java accepts this
	            	// catch only because it comes before the IOException one.
	            	if (display_debug)
	            	{
	            		Log.i(APP_TAG,"doInBackground() - FILE NOT FOUND Exception occurred -");

	            		if (null != e.getMessage())
	            		{
	            			Log.i(APP_TAG,e.getMessage()); 
	            		}
	            	}
	            	
	            	download_error = true; 
	            } 
	            
	            catch (IOException e) { 
	            	if (display_debug)
	            	{
	            		Log.i(APP_TAG,"doInBackground() - IO Exception occurred -");

	            		if (null != e.getMessage())
	            		{
	            			Log.i(APP_TAG,e.getMessage()); 
	            		}
	            	}
	            	download_error = true;
	            }	
	            
	            catch (Exception e) { 
	            	if (display_debug)
	            	{
	            		Log.i(APP_TAG,"doInBackground() - Exception occurred -");

	            		if (null != e.getMessage())
	            		{
	            			Log.i(APP_TAG,e.getMessage()); 
	            		}
	            	}
	            	download_error = true;
	            }	
	            	            
	            
	            // The result is not used; onPostExecute reads download_error instead.
	            return null;
	        }

	        /**
	         * Runs on the main thread after doInBackground. The icon download therefore starts
	         * only once the config file has been saved, and the icon fields are set here before
	         * that task reads them.
	         */
	        protected void onPostExecute(String unused) {
	        	
	        	if (download_error)
	            {
	            	if (display_debug) {Log.i(APP_TAG,"onPostExecute() - download new_update.txt failed");}
	            }
	            else 
	            {
	            	if (display_debug) {Log.i(APP_TAG,"onPostExecute() - download new_update.txt completed");}
	            	try {
	            		
	            		// The icon name is the value from PISDLIB.PISDGetUpdateConfigIconName()
	            		// with .png appended; the same name forms the URL and the local file name.
	            		update_config_icon = PISDLIB.PISDGetUpdateConfigIconName() + ".png";
	            		update_config_url = "https://updates.example/fm20_mobile/update_data/android/" + update_config_icon;
	            		
	            		new downloadImageFileAsync().execute(update_config_url);
	            		
	            		if (display_debug) {Log.i(APP_TAG,"onPostExecute() - starting download of icon image");}
	            		
	            	}
	            	catch (Exception e)
	            	{
	            		// Any exception while building the name or starting the task is logged
	            		// even without display_debug, and the icon download is skipped.
	            		Log.i(APP_TAG, "onPostExecute() - exception trying to download image file");
	            	}
	            }
	            
	        }

	    }

	// Download image from server (only used for icon)
	class downloadImageFileAsync extends AsyncTask <String, String, String> {
		
		
		
       /**
        * Resets the activity's shared download_error, since this task declares no flag of its own.
        */
       protected void onPreExecute() {

           super.onPreExecute();
           download_error = false; // Initially assume no download error
       }

       /**
        * Reads update_config_url and update_config_icon rather than aurl, so those fields have to
        * be set before the task runs.
        */
       protected String doInBackground (String... aurl)
       {

       	
           int count;
           
           try 
           {
        	   if (display_debug) {Log.i(APP_TAG,"doInBackground() - Connecting to: " + update_config_url);}
	            URL url = new URL(update_config_url);
	        	
	            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	            connection.setRequestMethod("GET");
	            connection.connect();  
               
               if (display_debug) {Log.i(APP_TAG,"doInBackground() - Connection established");}
               
	               int iLengthOfFile = connection.getContentLength();
	               
	               // As in the config download, an unknown length is replaced so that only an
	               // exact zero fails the task.
	               if (iLengthOfFile < 0)
	               {
	               	iLengthOfFile = 125829120; // Unknown length, assume a non-zero size
	               }
	               
	               if (iLengthOfFile == 0)
	               {
	               	if (display_debug) {Log.i(APP_TAG,"doInBackground() - Zero length file for download?");}
	               	download_error = true;
	               	connection.disconnect();
	               	return null;
	               }
	               
	               // The icon goes into the same folder as the config file.
	               String target_location = base_directory + "/installed/update_data";
	               if (display_debug) {Log.i(APP_TAG,"doInBackground() - Download target file: (" + target_location + ") " + update_config_icon );}
	               
	               File file = new File(target_location, update_config_icon);
	               if (!file.getParentFile().exists()) {
	               	// A failed mkdirs is only logged; opening the stream below then throws, which
	               	// is handled as a download error.
	               	if (file.getParentFile().mkdirs())
	               	{
	               		if (display_debug) {Log.i(APP_TAG,"doInBackground() - making parent directory");}
	               	}
	               	else
	               	{
	               		if (display_debug) {Log.i(APP_TAG,"doInBackground() - failed to make parent directory");}
	               	}
	               }
	               
	               if (file.exists())
	               {
	               	// Don't download again
	               	Log.i(APP_TAG,"doInBackground() - Image already exists, don't attempt re-download -");
	               	connection.disconnect();
	               	return null;
	               }
           	            
	               // The network check runs after the connection is already made, and each early
	               // return below disconnects it first. Only a WiFi result of 1 reaches the
	               // download.
	               int connection_type = testNetworkConnection();
       		
	               // Check if network is available
	            if (connection_type == -1)
	            {
	            	Log.i(APP_TAG,"doInBackground() - No network, don't download image-");	
	            	
	            	connection.disconnect();
	            	return null;
	            }
	            
	            if (connection_type == 0)
	            {
	            	Log.i(APP_TAG,"doInBackground() - On mobile data, don't download image -");	
	            	
	            	connection.disconnect();
	            	return null;
	            }
		
	           
               // Unlike the config file, the icon is written straight to its final name.
               try (FileOutputStream output = new FileOutputStream(file); InputStream input = connection.getInputStream())
               {
               if (display_debug) {Log.i(APP_TAG,"doInBackground() - output and input streams created");}
               
               byte data[] = new byte[1024];
               
               // Copies in chunks of up to 1024 bytes until the end of the stream.
               while ((count = input.read(data, 0, data.length)) > 0) 
               {
                    output.write(data, 0, count);
               }
               }
               catch (IOException e)
               {
               	// A failed transfer leaves no icon behind, so a later run fetches it again.
               	file.delete();
               	throw e;
               }
               finally
               {
               	// Runs whether the copy succeeded or threw.
               	connection.disconnect();
               }
               
               if (display_debug) {Log.i(APP_TAG,"doInBackground() - Download completed ok");}
		                // Reached only after a full copy. The early returns above leave
		                // download_error as onPreExecute set it, which is false.
		                download_error = false;
		                    
		            } catch (NullPointerException e) { 
		            	// Same handling as in the config task, except that these catches set the
		            	// activity's shared flag.
		            	if (display_debug)
		            	{
		            		Log.i(APP_TAG,"doInBackground() - NULL POINTER Exception occurred -");
		            		if (null != e.getMessage())
		            		{
		            			Log.i(APP_TAG,e.getMessage()); 
		            		}
		            	}
		            	
		            	download_error = true;
		            } 
		            
		            catch (FileNotFoundException e) {
		            	if (display_debug)
		            	{
		            		Log.i(APP_TAG,"doInBackground() - FILE NOT FOUND Exception occurred -");

		            		if (null != e.getMessage())
		            		{
		            			Log.i(APP_TAG,e.getMessage()); 
		            		}
		            	}
		            	
		            	download_error = true; 
		            } 
		            
		            catch (IOException e) { 
		            	if (display_debug)
		            	{
		            		Log.i(APP_TAG,"doInBackground() - IO Exception occurred -");

		            		if (null != e.getMessage())
		            		{
		            			Log.i(APP_TAG,e.getMessage()); 
		            		}
		            	}
		            	download_error = true;
		            }	
		            
		            catch (Exception e) { 
		            	if (display_debug)
		            	{
		            		Log.i(APP_TAG,"doInBackground() - Exception occurred -");

		            		if (null != e.getMessage())
		            		{
		            			Log.i(APP_TAG,e.getMessage()); 
		            		}
		            	}
		            	download_error = true;
		            }	
		            
		            
		            return null;
		        }
		
		        /**
		         * Only logs. A skipped download (image already present, no network, or mobile
		         * data) leaves download_error false and is logged as completed.
		         */
		        protected void onPostExecute(String unused) {
		        	
		        	if (download_error)
		            {
		            	if (display_debug) {Log.i(APP_TAG,"onPostExecute() - download " +  update_config_icon +  " failed");}
		            }
		            else 
		            {
		            	if (display_debug) {Log.i(APP_TAG,"onPostExecute() - download " +  update_config_icon +  " completed");}
		            	
		            }
		            
		        }
		
		    }

	
	
	// Download survey images for the installed skin from server
		class downloadExtraImageFilesAsync extends AsyncTask <String, Integer, String> {
			
			
			
	       /**
	        * Resets the activity's shared download_error before the skin's images are fetched.
	        */
	       protected void onPreExecute() {

	           super.onPreExecute();
	           download_error = false; // Initially Assume no download error
	       }

	       /**
	        * aurl is the full list of ten URLs from extra_images_file_urls; the installed skin
	        * decides which pair of it is fetched.
	        */
	       protected String doInBackground (String... aurl)
	       {

	           // Retina skin is used when no install marker file is found
	           String skin_name = "retina_installed.txt";
	           String skin_dir_name = "retina_skin";
	       
	           
	           // Checked in this order and the first marker found wins, so if both
	           // 1080p_installed.txt and hvga_installed.txt exist, the 1080p skin is used.
	           String installed_names[] = new String[] { "1080p_installed.txt", "hvga_installed.txt", "ipad_installed.txt",
	        		   									"retina_installed.txt", "wvga_installed.txt"};
	           
	           int start_url_index = 0;

			       
		           for (int installed_index = 0; installed_index < installed_names.length; installed_index++)
		           {	        	   		               
	        		   if (display_debug) { Log.i(APP_TAG,"doInBackground() - Checking if file: " + installed_names[installed_index] + " exists...");}
			               			                
			               // Marker files are looked for directly in base_directory, not under
			               // installed.
			               File file = new File(base_directory, installed_names[installed_index]);
			               if (file.exists())
			               {
			            	   if (display_debug) { Log.i(APP_TAG, "doInBackground() - Found! Using " + installed_names[installed_index]);}
			            	   
			            	   
			            	   skin_name = installed_names[installed_index];
			            	   
			            	   break;
				       		           
			               }    
		           }
		           
		           // skin_name is always one of the five names, so exactly one branch runs and
		           // replaces the initial skin_dir_name. For example, ipad_installed.txt gives
		           // fmhi_ipad_skin and index 4, so aurl[4] and aurl[5] are fetched.
		           if (skin_name.equals("hvga_installed.txt"))
		            {
		            	skin_dir_name = "fmhi_hvga_skin";
		            	start_url_index = 2;
		            }			            
		            else if (skin_name.equals("1080p_installed.txt"))
		            {			            	
		            	skin_dir_name = "fmhi_1080p_skin";
		            	start_url_index = 0;
		            }			            
		            else if (skin_name.equals("ipad_installed.txt"))
		            {
		            	skin_dir_name = "fmhi_ipad_skin";
		            	start_url_index = 4;
		            }    
		            else if (skin_name.equals("retina_installed.txt"))
		            {
		            	skin_dir_name = "fmhi_retina_skin";
		            	start_url_index = 6;
		            }
		            else if (skin_name.equals("wvga_installed.txt"))
		            {
		            	skin_dir_name = "fmhi_wvga_skin";
		            	start_url_index = 8;
		            }	       
		           
	            	if (display_debug) { Log.i(APP_TAG, "doInBackground() - Skin Directory is " + skin_dir_name + " URL INDEX start is " + start_url_index);}
	            			                
		            
		            try {
				       
	               int file_num = 0;              
	               // file_num counts the images handled for this skin, and the check below stops
	               // after two. A start index of 0 handles indices 0 and 1 and breaks at 2; a
	               // start of 8 handles 8 and 9, and the loop then ends because the array has
	               // length 10.
	               for (int file_index = start_url_index; file_index < aurl.length; file_index++)
	               {						                
			           // Only download the first 2 files for the skin
	               	if (file_num > 1)
	               	{
	               		if (display_debug) { Log.i(APP_TAG, "doInBackground() - All Images installed");}
	               		break;
	               	}
			            
	            	// A malformed URL throws MalformedURLException, an IOException, which ends the
	            	// whole task through the IOException catch.
	            	URL url = new URL(aurl[file_index]);
		        	if (display_debug) { Log.i(APP_TAG, "doInBackground() - URL: " + url.toString());} 
		            // openConnection on an https URL returns an HttpsURLConnection, a subclass, so
		            // the cast holds.
		            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		            connection.setRequestMethod("GET");
		            connection.connect();  
		               
		               if (display_debug) {Log.i(APP_TAG,"doInBackground() - Connection established");}
		               
		               
			               int iLengthOfFile = connection.getContentLength();
			               
			               if (iLengthOfFile < 0)
			               {
			               	iLengthOfFile = 125829120; // Unknown length, assume a non-zero size
			               }
			               
			               // A zero length returns at once, so the skin's remaining images are not
			               // tried.
			               if (iLengthOfFile == 0)
			               {
			               	if (display_debug) {Log.i(APP_TAG,"doInBackground() - Zero length file for download?");}
			               	download_error = true;
			               	connection.disconnect();
			               	return null;
			               }
			               
		                	// Each skin's images go into their own folder under
		                	// installed/update_data/survey.
		                	String target_location = base_directory + "/installed/update_data/survey/" + skin_dir_name;
		                	// file_num picks the local name by position within the pair: for start
		                	// index 4, aurl[4] is saved as item_link_bg.png and aurl[5] as
		                	// item_link_content.png.
		                	String target_filename = extra_images_file_names[file_num];
		                	
		                	if (display_debug) {Log.i(APP_TAG,"doInBackground() - Download extra target file: (" + target_location + ") " + target_filename );}
		                	
		                	// Counted before the existence check, so an image skipped because it
		                	// already exists still counts toward the two.
		                	file_num++;
		                		               
			               File file = new File(target_location, target_filename);
			               if (!file.getParentFile().exists()) {
			               	if (file.getParentFile().mkdirs())
			               	{
			               		if (display_debug) {Log.i(APP_TAG,"doInBackground() - making parent directory");}
		                	}
			               	else
			               	{
			               		if (display_debug) {Log.i(APP_TAG,"doInBackground() - failed to make parent directory");}
			               	}
			               }
			               
			               // An image that already exists is skipped, and the loop goes on to the
			               // skin's other image.
			               if (file.exists())
			               {
			               	// Don't download again
			               	Log.i(APP_TAG,"doInBackground() - Image already exists, don't attempt re-download -");
			               	connection.disconnect();
			               	continue;
			               }
		           	            
			               // Checked for each image after connecting; no network or mobile data
			               // returns at once and also stops the remaining images.
			               int connection_type = testNetworkConnection();
		       		
			               // Check if network is available
			            if (connection_type == -1)
			            {
			            	Log.i(APP_TAG,"doInBackground() - No network, don't download image-");	
			            	
			            	connection.disconnect();
			            	return null;
			            }
			            
			            if (connection_type == 0)
			            {
			            	Log.i(APP_TAG,"doInBackground() - On mobile data, don't download image -");	
			            	
			            	connection.disconnect();
			            	return null;
			            }
				
			           
		               // Output goes through a 2048-byte buffer straight to the final file name;
		               // closing the buffered stream flushes it before the file stream closes.
		               try (FileOutputStream output = new FileOutputStream(file);
		                    BufferedOutputStream out = new BufferedOutputStream(output, 2048))
		               {
		               if (display_debug) {Log.i(APP_TAG,"doInBackground() - output stream created for " + file.toString());}
		    
		                
		                // The status code is only logged. For an HTTP error status getInputStream
		                // throws, which deletes the file below and ends the task.
		                int response = connection.getResponseCode();
		                if (display_debug) {Log.i(APP_TAG,"doInBackground() - Response code: " + response);}
		                
						try (InputStream in = connection.getInputStream())
						{
						if (display_debug) {Log.i(APP_TAG,"doInBackground() - input stream created");}

						final byte[] bytes = new byte[2048];
		               			               
						int current = 0;
		     
						// Copies up to 2048 bytes at a time until the end of the stream.
						while ( (current = in.read(bytes, 0, bytes.length ) ) > 0) 
						{
				               out.write(bytes, 0, current);
						}
						}
		               }
		               catch (IOException e)
		               {
		               	// A failed transfer leaves no image behind, so a later run fetches it again.
		               	file.delete();
		               	// Rethrown to the outer catch, which ends the whole loop with
		               	// download_error set.
		               	throw e;
		               }
		               finally
		               {
		               	// Disconnects after each image, whether the copy worked or not.
		               	connection.disconnect();
		               }
	               
	                   if (display_debug) {Log.i(APP_TAG,"doInBackground() - Download completed ok");}
	                   // Any error in an earlier image has already ended the task, so this only
	                   // confirms the image just saved.
	                   download_error = false;
	          
		                    
		            }
	               
	               } catch (NullPointerException e) { 
	            		// As in the other tasks, these catches log only when display_debug is set
	            		// and always set download_error; none rethrows.
	            		if (display_debug)
	            		{
	            			Log.i(APP_TAG,"doInBackground() - NULL POINTER Exception occurred -");
	            			if (null != e.getMessage())
	            			{
	            				Log.i(APP_TAG,e.getMessage()); 
	            			}
	            		}
	            	
	            		download_error = true;
	            	}

	            	catch (FileNotFoundException e) {
	            		if (display_debug)
	            		{
	            			Log.i(APP_TAG,"doInBackground() - FILE NOT FOUND Exception occurred -");

	            			if (null != e.getMessage())
	            			{
	            				Log.i(APP_TAG,e.getMessage()); 
	            			}
	            		}
	            	
	            		download_error = true; 
	            	} 

	            	catch (IOException e) { 
	            		if (display_debug)
	            		{
	            			Log.i(APP_TAG,"doInBackground() - IO Exception occurred -");

	            			if (null != e.getMessage())
	            			{
	            				Log.i(APP_TAG,e.getMessage()); 
	            			}
	            		}
	            		download_error = true;
	            	}	

	            	catch (Exception e) { 
	            		if (display_debug)
	            		{
	            			Log.i(APP_TAG,"doInBackground() - Exception occurred -");

	            			if (null != e.getMessage())
	            			{
	            				Log.i(APP_TAG,e.getMessage()); 
	            			}
	            		}
	            		download_error = true;
	            	}
		            
		            
		            // The result is not used; onPostExecute reads download_error.
		            return null;
		        }
		
		        /**
		         * Logs only when display_debug is set; nothing else reacts to the result.
		         */
		        protected void onPostExecute(String unused) {
		        	
		        	if (download_error)
		            {
		            	if (display_debug) { Log.i(APP_TAG,"onPostExecute() - download " +  update_config_icon +  " failed") ;}		            		
		            }
		            else 
		            {
		            	if (display_debug) { Log.i(APP_TAG,"onPostExecute() - download " +  update_config_icon +  " completed") ;}		            	
		            }
		            
		        }
		
		    }


}
