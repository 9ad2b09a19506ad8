/*
 * Runs the game screen as an Activity. In onCreate it registers itself with the shared context and
 * PISDLIB, makes a PISDVIEW with keyboard and touch handlers its content, connects the Amazon
 * purchasing service and starts a Timer for eventTimer. Resume and pause go on to the engine, and
 * each resume asks the store for user and product data. Purchases go out through
 * displayPurchaseUI, which turns the engine's pending id into a SKU request. They come back
 * through storePurchaseUpdateSuccessCallback, which reads the current user's preference file.
 */
package com.evsavo.fmm2019;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.RequestId;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Timer;

import ixtanix.activity.ActivityBaseAndroid;
import ixtanix.java_util.ApplicationContext;
import tortetec.keyboard.AndroidKeyboardHandler;
import tortetec.keyboard.KeyboardVisibleHandler;
import tortetec.touch.AndroidGestureListener;
import welnetra.achievements.GooglePlayGameServiceBridge;

/**
 * The game screen: shows the engine's frames in a PISDVIEW, passes touches and keys to the
 * engine and carries out the requests that eventTimer polls from it.
 */
public class main extends ActivityBaseAndroid implements KeyboardVisibleHandler, PlayerPictureInstallerResultHandler {
	/**
	 * Used in onCreate both as the first delay and as the repeat period of eventTimer, in
	 * milliseconds.
	 */
	private static final int EVENT_TIMER_PERIOD = 100;

	/**
	 * The store's SKUs; the index of each is the engine's product id.
	 */
	private static final String[] SKUS = { "fmm2019_full_game", "fmm2019_in_game_editor", "fmm2019_time_saver" };

	/**
	 * The SKU asked for by each purchase request.
	 */
	Map<RequestId, String> requestIds = new HashMap<RequestId, String>();

	/**
	 * Names the SharedPreferences file that storePurchaseUpdateSuccessCallback reads; it stays
	 * null until setCurrentUser is called.
	 */
	private String current_user;
	/**
	 * Created in onCreate, so invalidate_pisd_view and the keyboard methods need onCreate to have
	 * run first.
	 */
	private PISDVIEW pisd_view;
	/**
	 * java.util.Timer runs eventTimer on its own background thread, not on the UI thread.
	 */
	private Timer timer;
	/**
	 * Null until downloadPlayerPictures has run on the UI thread, so both installer handlers check
	 * it first.
	 */
	private PlayerPictureInstallerProgressDialog player_picture_installer_progress_dialog;

	public main() {
		super(main.class.getClassLoader());
	}

	/**
	 * Returns -1 for a SKU that is not in the table.
	 */
	public static int getNDKProductId(String sku) {
		// For example, "fmm2019_in_game_editor" gives 1, its position in SKUS.
		return Arrays.asList(SKUS).indexOf(sku);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ixtanix.logging.Log.set_package_name(getPackageName());
		super.onCreate(savedInstanceState);

		// Registers this activity with the globals, the shared context and the engine before the
		// view and store services below are created.
		FMGlobals.initialise(this);
		ApplicationContext.getInstance().setApplicationContext(getApplicationContext());
		ApplicationContext.getInstance().setMainActivity(this);
		PISDLIB.PISDRegisterMainActivity(this);

		pisd_view = new PISDVIEW(this, this, true);
		pisd_view.setKeyboardHandler(new AndroidKeyboardHandler(this));
		pisd_view.setOnTouchListener(new AndroidGestureListener(this, pisd_view));
		setContentView(pisd_view);

		new GooglePlayGameServiceBridge(this, savedInstanceState);
		// Amazon's purchasing SDK delivers its responses to this listener, which is given this
		// activity.
		PurchasingService.registerListener(getApplicationContext(), new FmhPurchaseObserver(this));

		timer = new Timer();
		// The first run comes after 100 ms and then every 100 ms; the task gets both the timer and
		// this activity.
		timer.schedule(new eventTimer(timer, this), EVENT_TIMER_PERIOD, EVENT_TIMER_PERIOD);

		appRater.app_launched(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PISDLIB.PISDResume();
		// Both requests are asynchronous; their answers reach the FmhPurchaseObserver registered
		// in onCreate.
		PurchasingService.getUserData();
		PurchasingService.getProductData(new HashSet<String>(Arrays.asList(SKUS)));
	}

	@Override
	protected void onPause() {
		// The engine is paused before the base class, the reverse of onResume, where the engine
		// resumes after it.
		PISDLIB.PISDPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Stops the polling before teardown; Timer.cancel lets a running task finish but schedules
		// no further runs.
		timer.cancel();
		super.onDestroy();
	}

	public String getCurrentUser() {
		return current_user;
	}

	public void setCurrentUser(String user) {
		current_user = user;
	}

	public void storePurchaseSuccessCallback() {
		storePurchaseUpdateSuccessCallback();
	}

	/**
	 * Hands the items that FmhPurchaseObserver stored for the current user to the engine.
	 */
	public void storePurchaseUpdateSuccessCallback() {
		// Clearing first means an item no longer stored as owned does not stay in the engine's
		// list.
		PISDLIB.PISDClearPurchaseList();
		// Each key is expected to be a decimal product id; Integer.parseInt throws
		// NumberFormatException on any other key.
		Map<String, ?> owned = getSharedPreferences(getCurrentUser(), Context.MODE_PRIVATE).getAll();
		for (Map.Entry<String, ?> item : owned.entrySet()) {
			int product_id = Integer.parseInt(item.getKey());
			// Only non-negative ids whose value is Boolean true pass; for example, key "2" with
			// true adds product 2, the SKU at index 2.
			if (product_id >= 0 && Boolean.TRUE.equals(item.getValue())) {
				PISDLIB.PISDAddPurchasedItem(product_id, 1);
			}
		}
	}

	public void displayPurchaseUI() {
		int product_id = PISDLIB.PISDGetPurchasePendingId();
		// Ids outside 0 to 2 match no SKU and send no request.
		if (product_id >= 0 && product_id < SKUS.length) {
			// purchase returns a RequestId at once; storing the SKU under it lets the later
			// response, which carries that id, be matched to a SKU.
			requestIds.put(PurchasingService.purchase(SKUS[product_id]), SKUS[product_id]);
		}
	}

	public void doTransactionRefresh() {
		// With true, the Amazon SDK returns the whole purchase history, not only changes since the
		// last call.
		PurchasingService.getPurchaseUpdates(true);
	}

	private void open_url(final String url) {
		// Posted to the UI thread so that callers on other threads, such as the timer's, can start
		// the viewing activity.
		runOnUiThread(new Runnable() {
			public void run() {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});
	}

	public void open_web_manual() { open_url(getString(R.string.web_manual_url)); }

	public void open_privacy_policy() { open_url(getString(R.string.privacy_policy_url)); }

	public void open_privacy_policy_pro() { open_url(getString(R.string.privacy_policy_pro_url)); }

	public void open_eula() { open_url(getString(R.string.eula_url)); }

	public void open_SIInsider() { open_url(getString(R.string.si_insider_url)); }

	public void open_FMDBLink() { open_url(getString(R.string.fmdb_url)); }

	public void open_AdvertLink() { open_url(getString(R.string.advert_url)); }

	public void open_FMMSupportLink() { open_url(getString(R.string.support_url)); }

	/**
	 * This link comes from the engine rather than from a string resource.
	 */
	public void open_ProductPlayStoreLink() { open_url(PISDLIB.PISDGetUpdatePlayStoreLink()); }

	public void invalidate_pisd_view() {
		// postInvalidate can be called from any thread and schedules a redraw on the UI thread.
		pisd_view.postInvalidate();
	}

	/**
	 * Installs the player pictures as fmm2019 does on the first launch.
	 */
	public void downloadPlayerPictures() {
		runOnUiThread(new Runnable() {
			public void run() {
				// The dialog exists before the task starts, so progress updates from the task find
				// it.
				player_picture_installer_progress_dialog = new PlayerPictureInstallerProgressDialog(main.this);
				PlayerPictureDownloadParams params = installState.getInstance().get_player_pictures_download_parameters();
				new PlayerPictureInstallerTask(main.this).execute(params);
			}
		});
	}

	@Override
	public void handlePlayerPictureInstallerProgressUpdate(PlayerPicturesInstallProgress installProgress) {
		if (player_picture_installer_progress_dialog != null) {
			player_picture_installer_progress_dialog.updateProgress(installProgress);
		}
	}

	@Override
	public void handlePlayerPictureInstallerResult(PlayerPicturesInstallResult result) {
		// A result that arrives after destroy is dropped, so it neither touches the dialog nor
		// writes the marker.
		if (isDestroyed())
			return;

		if (player_picture_installer_progress_dialog != null && player_picture_installer_progress_dialog.isShowing())
			player_picture_installer_progress_dialog.dismiss();

		// Only a successful install writes the marker file.
		if (result.isSuccess())
			installState.getInstance().create_player_pictures_file_marker(true);
	}

	private InputMethodManager input_method_manager() {
		return (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	public void show_keyboard(float x, float y, float width, float height, String descrValue, String hintValue) {
		runOnUiThread(new Runnable() {
			public void run() {
				// The view takes focus first so that the soft input shows for it.
				pisd_view.requestFocus();
				input_method_manager().showSoftInput(pisd_view, InputMethodManager.SHOW_FORCED);
			}
		});
	}

	@Override
	public void hide_keyboard() {
		runOnUiThread(new Runnable() {
			public void run() {
				// Hiding goes by the view's window token, so it needs the view to be attached.
				input_method_manager().hideSoftInputFromWindow(pisd_view.getWindowToken(), 0);
			}
		});
	}

	@Override
	public void stop_keyboard() {
		hide_keyboard();
	}
}
