package com.evsavo.fmm2019;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;

/**
 * Shows the logos and legal screen for a fixed time, then replaces itself with main.
 */
public class logosLegal extends Activity {
	private final static String APP_TAG = "EvsaVo";
	/**
	 * Display time in milliseconds, 3.5 seconds.
	 */
	private final int LOGOS_LEGAL_DISPLAY_LENGTH = 3500;
	public boolean display_debug = false;
	public String base_directory;
	// Holds the pending switch to main, which onDestroy removes.
	private final Handler handler = new Handler();
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Show the logos and legal screen
		setContentView(R.layout.logoslegal);
		// The Handler is bound to the main thread looper, so the switch to main runs on the UI
		// thread.
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				
				// Move to main activity
				Intent mainIntent = new Intent(logosLegal.this,main.class);
				logosLegal.this.startActivity(mainIntent);
				// Finishing removes this screen from the back stack, so Back from main does not
				// return here.
				logosLegal.this.finish();
				
			}
		}, LOGOS_LEGAL_DISPLAY_LENGTH);
    }

	@Override
	public void onDestroy() {
		// Leaving with Back before the switch drops it, so main is not opened afterwards.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
