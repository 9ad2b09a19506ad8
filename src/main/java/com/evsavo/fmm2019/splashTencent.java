package com.evsavo.fmm2019;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;

/**
 * Shows the Tencent splash screen before moving on to the safety splash
 */


public class splashTencent extends Activity {

    /**
     * The Tencent splash stays on screen for this many milliseconds before moving to splashSafety.
     */
    private final int SPLASH_TENCENT_DISPLAY_LENGTH = 3000;

    public boolean display_debug = false;

    // Holds the pending switch to splashSafety, which onDestroy removes.
    private final Handler handler = new Handler();

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.splashtencent);

        // move on to the safety splash after the display length
        handler.postDelayed(new Runnable() {
            public void run() {

            	Intent inte=new Intent(splashTencent.this,splashSafety.class);
                startActivity(inte);
                // finish is called after the next activity starts, so pressing Back does not
                // return to this splash.
                finish();

            }
        }, SPLASH_TENCENT_DISPLAY_LENGTH);


    }

    @Override
    public void onDestroy() {
        // Leaving with Back before the switch drops it, so splashSafety is not opened.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

}
