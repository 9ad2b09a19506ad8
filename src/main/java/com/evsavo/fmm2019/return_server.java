/*
 * Acts as a pass-through: it shows the splash screen layout, starts the fmm2019 activity and
 * finishes itself at once, so it does not stay on the back stack.
 */
package com.evsavo.fmm2019;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class return_server extends Activity {
	private final static String APP_TAG = "EvsaVo";
	boolean display_debug = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen);
		Intent fm_return_intent = new Intent(this,fmm2019.class);
		this.startActivity(fm_return_intent);
		this.finish();
		if (display_debug) { Log.i(APP_TAG, "return_server::onCreate() - Moved to next Intent (fmm2019)"); }
	}
}
