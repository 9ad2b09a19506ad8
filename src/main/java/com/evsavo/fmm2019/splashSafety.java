package com.evsavo.fmm2019;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;

public class splashSafety extends Activity { 

    // Set the display time, in milliseconds
    private final int SAFETY_LEGAL_DISPLAY_LENGTH = 8000;
    public boolean display_debug = false; // Set true to display logcat information
    // Holds the pending switch to the logos screen, which onDestroy removes.
    private final Handler handler = new Handler();

	@Override
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.splashsafety); 
              
        // After 8 s this screen is replaced by the logos screen. finish() removes it from the back
        // stack, so pressing back will not return here.
        handler.postDelayed(new Runnable(){
            @Override
            public void run() {
                /* Start the logos screen. */
            		Intent intent = new Intent(splashSafety.this, logosLegal.class);
            		splashSafety.this.startActivity(intent);
            		splashSafety.this.finish();
            }
        }, SAFETY_LEGAL_DISPLAY_LENGTH);
    }
	
	 @Override
	 public void onDestroy() {
		 // Leaving with Back before the switch drops it, so the logos screen is not opened.
		 handler.removeCallbacksAndMessages(null);
		 super.onDestroy();
	 }

	 @Override
	 public void onConfigurationChanged(Configuration newConfig) {
		 super.onConfigurationChanged(newConfig);
	 } 

}
