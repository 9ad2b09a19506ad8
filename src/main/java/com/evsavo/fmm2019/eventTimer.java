package com.evsavo.fmm2019;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Polls the native library's pending request flags and handles at most one per run, in the
 * priority order below.
 */
class eventTimer extends TimerTask {
	private final static String APP_TAG = "EvsaVo";
	main main_activity = null;
	Timer parent_timer;
	boolean display_debug = false;
	
	public eventTimer(Timer t, main activity){
		main_activity = activity;
		parent_timer = t;
	}
	
	public void run() {
		
		// exit here if main_activity is somehow NULL
		if (null == main_activity) {
			if (display_debug) { Log.d(APP_TAG, "eventTimer::run() - main_activity is NULL"); }
			return;
		}
				
		// check purchase trigger
		if ( PISDLIB.PISDGetPurchasePendingId() != -1 ){
			if (display_debug) { Log.d(APP_TAG, "eventTimer::run() - attempting to display PurchaseUI"); }
			main_activity.displayPurchaseUI();
			// Each flag is cleared only after its handler is called, so the next run does not
			// handle it again.
			PISDLIB.PISDClearItemPurchasePending();
			return;
		}
		
		// check if app has been exited through pisdlib
		if ( PISDLIB.PISDIsExitRequested() == 1 ) {
			if (display_debug) { Log.d(APP_TAG, "eventTimer::run() - attempting to exit game"); }
			// Cancelling the timer stops all further polling before the activity finishes.
			parent_timer.cancel();
			main_activity.finish();
			return;
		}
		
		// check if user requested web manual
		if ( PISDLIB.PISDOpenWebManual() == 1)  {
			if (display_debug) { Log.d(APP_TAG, "eventTimer::run() - attempting to display manual"); }
			main_activity.open_web_manual();
			PISDLIB.PISDClearOpenWebManual();
			return;
		}
		
		// check if user requested privacy policy
		if ( PISDLIB.PISDOpenPrivacyPolicy() == 1)  {
			if (display_debug) { Log.d(APP_TAG, "eventTimer::run() - attempting to display privacy policy"); }
			main_activity.open_privacy_policy();
			PISDLIB.PISDClearOpenPrivacyPolicy();
			return;
		}
		
		// check if user requested privacy policy for professionals
		if ( PISDLIB.PISDOpenPrivacyPolicyPro() == 1)  {
			if (display_debug) { Log.d(APP_TAG, "eventTimer::run() - attempting to display privacy policy for professionals"); }
			main_activity.open_privacy_policy_pro();
			PISDLIB.PISDClearOpenPrivacyPolicyPro();
			return;
		}
		
		// check if user requested EULA
		if ( PISDLIB.PISDOpenEULA() == 1)  {
			if (display_debug) { Log.d(APP_TAG, "eventTimer::run() - attempting to display EULA"); }
			main_activity.open_eula();
			PISDLIB.PISDClearOpenEULA();
			return;
		}
		
		// check if user requested SIInsider
		if ( PISDLIB.PISDOpenSIInsider() == 1)  {
			if (display_debug) { Log.d(APP_TAG, "eventTimer::run() - attempting to display SI Insider"); }
			main_activity.open_SIInsider();
			PISDLIB.PISDClearOpenSIInsider();
			return;
		}
		
		
		// check if user requested fmdblink
		if ( PISDLIB.PISDOpenFMDBLink() == 1)  {
			if (display_debug) { Log.d(APP_TAG, "eventTimer::run() - attempting to display FMDB Link"); }
			main_activity.open_FMDBLink();
			PISDLIB.PISDClearOpenFMDBLink();
			return;
		}
		
		// check if user requested AdvertLink
		if ( PISDLIB.PISDOpenAdvertLink() == 1)  {
			if (display_debug) { Log.d(APP_TAG, "eventTimer::run() - attempting to display Advert Link"); }
			main_activity.open_AdvertLink();
			PISDLIB.PISDClearOpenAdvertLink();
			return;
		}
		
		// check if user requested productplaystorelink
		if ( PISDLIB.PISDOpenProductPlayStoreLink() == 1)  {
			if (display_debug) { Log.d(APP_TAG, "eventTimer::run() - attempting to display Product Play Store Link"); }
			main_activity.open_ProductPlayStoreLink();
			PISDLIB.PISDClearProductPlayStoreLink();
			return;
		}
		
		// check if user requested FMMSupportLink
		if ( PISDLIB.PISDOpenFMMSupportLink() == 1)  {
			if (display_debug) { Log.d(APP_TAG, "eventTimer::run() - attempting to display FMM Support Link"); }
			main_activity.open_FMMSupportLink();
			PISDLIB.PISDClearFMMSupportLink();
			return;
		}
		
		// check if user requested download player pictures
		if ( PISDLIB.PISDIsDownloadPlayerPicturesRequest() == 1)  {
			if (display_debug) { Log.d(APP_TAG, "eventTimer::run() - attempting to download player pictures"); }
			main_activity.downloadPlayerPictures();
			PISDLIB.PISDClearDownloadPlayerPicturesRequest();
			return;
		}
		
		// check if purchase refresh needed
		if ( PISDLIB.PISDNeedsPurchaseRefresh() == 1 ) {
			if (display_debug) { Log.d(APP_TAG, "eventTimer::run() - attempting to refresh purchases"); }
			main_activity.doTransactionRefresh();
			PISDLIB.PISDClearRefreshPurchases();
			return;
		}
		
		// check for render request
		if ( PISDLIB.PISDIsRenderPending() == 1 ) {
			// Render is checked last and has no clear call; its flag is left to the native side.
			main_activity.invalidate_pisd_view();
			if (display_debug) { Log.d(APP_TAG, "eventTimer::run() - attempting to render screen"); }
			return;
		}
	}
}
