/*
 * Counts app launches in the RatingSystem preferences and, once there have been enough launches
 * and enough days since the first one, shows a dialog asking the user to rate the app. The
 * dialog's buttons share the editor passed in from app_launched: rating or declining sets
 * dontshowagain, which makes later launches return at once, while Remind me later only closes the
 * dialog.
 */
package com.evsavo.fmm2019;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

@SuppressWarnings("unused")
public class appRater {
	/**
	 * Both thresholds must be met: at least 3 launches and more than 14 days since the first
	 * recorded launch.
	 */
	private final static int DAYS_UNTIL_PROMPT = 14;
	private final static int LAUNCHES_UNTIL_PROMPT = 3;
	private final static String AMAZON_APP_STORE_TAG = "B00AHDHR8I";
	private final static String GOOGLE_APP_STORE_TAG = "com.sega.soccer";
	private final static String APP_TITLE = "Football Manager Mobile";
	private final static String APP_TAG = "EvsaVo";
	
	public static final boolean display_debug = false;
	
	public static void app_launched(Context mContext){
		SharedPreferences prefs = mContext.getSharedPreferences("RatingSystem", Context.MODE_PRIVATE);
		// Once the user has rated or declined, nothing is counted or shown any more.
		if (prefs.getBoolean("dontshowagain", false)) { return; }
		
		SharedPreferences.Editor editor = prefs.edit();
		
		// Increment launch counter
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);
		
		// Get date of first launch
		Long date_firstlaunch = prefs.getLong("date_firstlaunch", 0);
		// 0 means no first launch has been recorded yet, so the current time is stored.
		if (date_firstlaunch == 0) {
			date_firstlaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstlaunch);
		}
		
		// Wait at least n days before opening
		if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
			// 14 * 24 * 60 * 60 * 1000 = 1,209,600,000 ms, which fits in an int before it is added
			// to the long first-launch time.
			if (System.currentTimeMillis() > date_firstlaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
				// The dialog stays open while this method goes on, so the commit below runs before
				// any button is pressed; the button handlers commit again later through the same
				// editor.
				showRateDialog(mContext, editor);
			}
		}
		
		editor.commit();
	}
	
	public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
		final Dialog dialog = new Dialog(mContext);
		dialog.setTitle("Please Rate " + APP_TITLE);
		
		LinearLayout ll = new LinearLayout(mContext);
		ll.setOrientation(LinearLayout.VERTICAL);

		TextView tv = new TextView(mContext);
		tv.setText("If you enjoy playing " + APP_TITLE + ", please take a moment to rate it. Thanks for your support!");
		tv.setWidth(240);
		tv.setPadding(4, 0, 4, 10);
		ll.addView(tv);

		Button rate_button = new Button(mContext);
		rate_button.setText("Rate " + APP_TITLE);
		rate_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				editor.putBoolean("dontshowagain", true);
				editor.commit();
				String frontend = mContext.getResources().getString(R.string.inapp_store_frontend);
				// The Amazon frontend opens a review web page, with NEW_TASK so it can start from
				// a non-Activity context; any other frontend opens the store details page through
				// a market uri.
				if (frontend.equals("amazon")) {
					Intent intent = new Intent(Intent.ACTION_VIEW,
			                Uri.parse("http://www.amazon.com/Sega-of-America-Football-Mobile/product-reviews/"+AMAZON_APP_STORE_TAG+"/"));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        mContext.startActivity(intent);
				} else {
					mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="  +  GOOGLE_APP_STORE_TAG)));
				}
				if (dialog.isShowing()) { dialog.dismiss(); }
			}
		});
		ll.addView(rate_button);

		Button remind_button = new Button(mContext);
		remind_button.setText("Remind me later");
		remind_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (dialog.isShowing()) { dialog.dismiss(); }
			}
		});
		ll.addView(remind_button);

		Button decline_button = new Button(mContext);
		decline_button.setText("No, thanks");
		decline_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (editor != null) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				if (dialog.isShowing()) { dialog.dismiss(); }
			}
		});
		ll.addView(decline_button);

		dialog.setContentView(ll); 
		dialog.show();
	}

}
