/*
 * Receives Amazon Appstore in-app purchasing callbacks and hands each response to a new AsyncTask,
 * so the work runs off the UI thread. Once the SDK is available it requests user data. A
 * successful user-data response records the user on the activity and only then asks for purchase
 * updates, so the user is set before any update receipts are stored. Purchase and purchase-update
 * receipts become boolean flags in a SharedPreferences file named after the current user, keyed by
 * each SKU's native product id. The activity is called back on the UI thread afterwards, and
 * product data responses pass each product's price and SKU to the native layer.
 */
package com.evsavo.fmm2019;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Map;

public class FmhPurchaseObserver implements PurchasingListener {

	private static final String TAG = "EvsaVo";

	private static final String START_DATE = "startDate";
	/**
	 * Activity that holds the current user id, the requestIds map read for logging and the two
	 * completion callbacks; every task reads and writes the current user through it.
	 */
	private final main mFmhActivity;
	
	public FmhPurchaseObserver(main fmhActivity) {
		mFmhActivity = fmhActivity;
	}

	/**
	 * Only logs the sandbox flag, then starts the chain: the user-data request answers in
	 * onUserDataResponse, which leads on to the purchase-updates request.
	 */
	public void onSdkAvailable(final boolean isSandboxMode) {
		Log.v(TAG, "onSdkAvailable recieved: Response -" + isSandboxMode);
		PurchasingService.getUserData();
	}

	@Override
	public void onUserDataResponse(final UserDataResponse response) {
		Log.v(TAG, "onUserDataResponse recieved: Response - " + response);
		Log.v(TAG, "RequestId: " + response.getRequestId());
		Log.v(TAG, "IdRequestStatus: " + response.getRequestStatus());
		// A new task instance is built for every response because an AsyncTask instance can be
		// executed only once; the other three callbacks follow the same pattern.
		new GetUserIdAsyncTask().execute(response);
	}

	@Override
	public void onProductDataResponse(final ProductDataResponse response) {
		Log.v(TAG, "onProductDataResponse recieved");
		Log.v(TAG, "ItemDataRequestStatus" + response.getProductData());
		Log.v(TAG, "ItemDataRequestId" + response.getRequestId());
		new ItemDataAsyncTask().execute(response);
	}

	@Override
	public void onPurchaseResponse(final PurchaseResponse response) {
		Log.v(TAG, "onPurchaseResponse recieved");
		Log.v(TAG, "PurchaseRequestStatus:" + response.getRequestStatus());
		new PurchaseAsyncTask().execute(response);
	}

	@Override
	public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
		Log.v(TAG, "onPurchaseUpdatesResponse() - Response:" + response);
		Log.v(TAG, "onPurchaseUpdatesResponse() - requestStatus:" + response.getRequestStatus());
		Log.v(TAG, "RequestID:" + response.getRequestId());
		new PurchaseUpdatesAsyncTask().execute(response);
	}

	private void printReceipt(Receipt purchaseReceipt) {
		Log.v(TAG, String.format("Receipt: ProductType: %s Sku: %s", purchaseReceipt.getProductType(), purchaseReceipt.getSku()));
	}
	
	/**
	 * The key is the decimal string of the native product id, so a SKU whose id is 7 is stored
	 * under "7"; two SKUs with the same id share one flag.
	 */
	private String getKey(String sku) {
		return Integer.toString(main.getNDKProductId(sku));
	}
	
	/**
	 * The file name is the current user id, so each user gets a separate set of purchase flags;
	 * which file is written depends on the user that is current when the call is made.
	 */
	private SharedPreferences getSharedPreferencesForCurrentUser() {
		return mFmhActivity.getSharedPreferences(mFmhActivity.getCurrentUser(), Context.MODE_PRIVATE);
	}
	
	/**
	 * Each call opens a fresh editor; callers commit right after each put, so every flag is
	 * written synchronously before the task goes on.
	 */
	private SharedPreferences.Editor getSharedPreferencesEditor() {
		return getSharedPreferencesForCurrentUser().edit();
	}
	/**
	 * AsyncTask to get the user id, then call
	 * getPurchaseUpdates on the Amazon App Store SDK.
	 */
	private class GetUserIdAsyncTask extends AsyncTask<UserDataResponse, Void, Boolean> {
		
		private String userId;
		
		@Override
		protected Boolean doInBackground(final UserDataResponse... params) {
			final UserDataResponse response = params[0];
			// On any status other than SUCCESSFUL the current user is left as it was and
			// onPostExecute requests no purchase updates.
			if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
				userId = response.getUserData().getUserId();
				mFmhActivity.setCurrentUser(userId);
				return true;
			}
			Log.v(TAG, "doInBackground: Unable to get user ID.");
			return false;
		}
		
		@Override
		protected void onPostExecute(final Boolean result) {
			Log.v(TAG, "onPostExecute: " + result.toString());
			super.onPostExecute(result);
			
			if (result) {
				// Runs on the UI thread after doInBackground has set the user; passing false asks
				// only for changes since the last sync, not the full history.
				PurchasingService.getPurchaseUpdates(false);
			}
		}
	}
	
	/**
	 * AsyncTask to handle a purchase response, store the purchased item
	 * for the current user and notify fulfillment.
	 */
	private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {

		@Override
		protected Boolean doInBackground(final PurchaseResponse... params) {
			Log.v(TAG, "PurchaseAsyncTask::doInBackground() - Started");
			boolean result = false;
			final PurchaseResponse response = params[0];
			String currentLatestUser = mFmhActivity.getCurrentUser();
			if (!response.getUserData().equals(currentLatestUser)) {
				mFmhActivity.setCurrentUser(currentLatestUser);
				Log.v(TAG, "PurchaseAsyncTask::doInBackground() - Changed user, allowing items through anyway");
			}
			
			getSharedPreferencesForCurrentUser();
			SharedPreferences.Editor prefEditor = getSharedPreferencesEditor();
			String key = "";
			
			switch (response.getRequestStatus()) {
				
				case SUCCESSFUL:
					final Receipt itemPurchaseReceipt = response.getReceipt();
					
					// Only CONSUMABLE and ENTITLED receipts set a flag; any other type leaves key
					// empty, so the log shows "()", yet fulfillment is still reported below.
					switch (itemPurchaseReceipt.getProductType()) {
						case CONSUMABLE:
						case ENTITLED:
							key = getKey(itemPurchaseReceipt.getSku());
							prefEditor.putBoolean(key, true);
							prefEditor.commit();
							break;
					}
					Log.i(TAG, "PurchaseAsyncTask::doInBackground() - Successs - (" + key + ")\n");
					printReceipt(response.getReceipt());
					// Notify the service that the purchase has been fulfilled
					PurchasingService.notifyFulfillment(itemPurchaseReceipt.getReceiptId(), FulfillmentResult.FULFILLED);
					// result is true only for SUCCESSFUL; onPostExecute does not branch on it.
					result = true;
					break;
				case FAILED:
					Log.v(TAG, "PurchaseAsyncTask::doInBackground() - Failed purchase for request" + mFmhActivity.requestIds.get(response.getRequestId()));
					break;
				// Restores the flag from the receipt when one is present; with no receipt, or if
				// reading it throws, the full history is requested with true, and those receipts
				// come back through onPurchaseUpdatesResponse.
				case ALREADY_PURCHASED:
					Log.i(TAG, "PurchaseAsyncTask::doInBackground() - Already Owned item found"); 
					try {
						Receipt alreadyPurchasedReceipt = response.getReceipt();
						if (alreadyPurchasedReceipt != null) {
							switch (alreadyPurchasedReceipt.getProductType()) { 
								case CONSUMABLE:
								case ENTITLED:
									key = getKey(alreadyPurchasedReceipt.getSku());
									prefEditor.putBoolean(key, true);
									prefEditor.commit();
									Log.i(TAG, "PurchaseAsyncTask::doInBackground() - Already Owned (" + key + ") restoring it");
									break;
								// Any product type other than CONSUMABLE or ENTITLED is only
								// logged; nothing is stored for it.
								default:
									Log.i(TAG, "PurchaseAsyncTask::doInBackground() - Already Owned - but was a consumable or subscription item");
									
							}
						} else {
							// Try and refresh all store data for this user
							Log.i(TAG, "PurchaseAsyncTask::doInBackground() - Already Owned but no receipt - Attempting to refresh all store data from server");
							PurchasingService.getPurchaseUpdates(true);
						}
					} catch (Exception e) {
						// Try and refresh all store data for this user
						Log.i(TAG, "PurchaseAsyncTask::doInBackground() - Already Owned - Exception Triggered, Attempting to refresh all store data from server");
						PurchasingService.getPurchaseUpdates(true);
					}
					break;
				case INVALID_SKU:
					Log.v(TAG, "PurchaseAsyncTask::doInBackground() - Invalid Sku for request " + mFmhActivity.requestIds.get(response.getRequestId()));
					break;
				default:
					Log.v(TAG, "PurchaseAsyncTask::doInBackground() - Completed (unknown status)");
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(final Boolean result) {
			Log.v(TAG, "PurchaseAsyncTask::onPostExecute: " + result.toString());
			super.onPostExecute(result);
			
			// The activity callback runs on every outcome, including FAILED and INVALID_SKU, so
			// the activity must check the stored flags itself.
			mFmhActivity.storePurchaseSuccessCallback();
		}
	}
	// Stores the entitled items from the purchase update receipts for the current user
	private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(final PurchaseUpdatesResponse... params) {
			Log.v(TAG, "PurchaseUpdatesAsyncTask::doInBackground() - Started");
			boolean result = false;
			final PurchaseUpdatesResponse response = params[0];
			String key = "";
			// The editor belongs to whichever user is current when the task starts; all receipts
			// in this page are written to that user's file.
			SharedPreferences.Editor prefEditor = getSharedPreferencesEditor();
			String currentLatestUser = mFmhActivity.getCurrentUser();
			if (!response.getUserData().equals(currentLatestUser)) {
				mFmhActivity.setCurrentUser(currentLatestUser);
				Log.v(TAG, "PurchaseUpdatesAsyncTask::doInBackground() - Changed user, letting this pass without question");
			}
			Log.v(TAG, "PurchaseUpdatesAsyncTask::doInBackground() - About to check through Receipts");
			switch (response.getRequestStatus()) {
				case SUCCESSFUL:
					Log.v(TAG, "PurchaseUpdatesAsyncTask::doInBackground() - SUCCESSFUL Status found");
					for (final Receipt receipt : response.getReceipts()) {
						final String sku = receipt.getSku();
						key = getKey(sku);
						
						Log.v(TAG, "key: " + key);
						Log.v(TAG, "userId: " + currentLatestUser);
						Log.v(TAG, "sku: " + sku + "\n");
						
						// Only ENTITLED receipts set a flag here; CONSUMABLE receipts are logged
						// but not stored, unlike in PurchaseAsyncTask.
						switch (receipt.getProductType()) {
							case ENTITLED:
								prefEditor.putBoolean(key, true);
								prefEditor.commit();
								Log.i(TAG, "PurchaseUpdatesAsyncTask::doInBackground() - Successs - (" + key + ")\n");
								break;
						}
						printReceipt(receipt);
					}
					
					// The next page comes back as another onPurchaseUpdatesResponse and another
					// task, so a history split over three pages calls the activity callback three
					// times.
					if (response.hasMore()) {
						PurchasingService.getPurchaseUpdates(false);
					}
					result = true;
					break;
				case FAILED:
					Log.v(TAG, "PurchaseUpdatesAsyncTask::doInBackground() - FAILED Status found");
					break;
				case NOT_SUPPORTED:
					Log.v(TAG, "PurchaseUpdatesAsyncTask::doInBackground() - NOT_SUPPORTED Status found");
					break;
				default:
					Log.v(TAG, "PurchaseUpdatesAsyncTask::doInBackground() - Leaving function - unknown Status?");
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(final Boolean result) {
			Log.v(TAG, "PurchaseUpdatesAsyncTask::onPostExecute() - " + result.toString());
			super.onPostExecute(result);
			// Called once per page and on every status, including FAILED and NOT_SUPPORTED.
			mFmhActivity.storePurchaseUpdateSuccessCallback();
		}
	}

	/**
	 * AsyncTask to get item information from Amazon Appstore and register
	 * each product's price with the native layer.
	 */
	private class ItemDataAsyncTask extends AsyncTask<ProductDataResponse, Void, Void> {
		
		@Override
		protected Void doInBackground(final ProductDataResponse... params) {
			Log.v(TAG, "ItemDataAsyncTask::doInBackground() - Called");
			
			final ProductDataResponse response = params[0];
			
			switch (response.getRequestStatus()) {
				case SUCCESSFUL:
					final Map<String, Product> items = response.getProductData();
					
					// Every product in the map is registered, in the map's own iteration order; an
					// empty map registers nothing and any other status skips registration
					// entirely.
					for (final String key : items.keySet()) {
						final Product product = items.get(key);
						Log.i(TAG,
								String.format(
										"ItemDataAsyncTask::doInBackground() - Item Found: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
										product.getTitle(), product.getProductType(), product.getSku(),
										product.getPrice(), product.getDescription()));
						// Register the price with the native layer
						String price = product.getPrice();
						String sku = product.getSku();
						// Price goes first and SKU second, matching the native method's price then
						// item-name parameters; the price is the store's display string, not a
						// number.
						PISDLIB.PISDRegisterSaleProduct(price, sku);
					}
					
					break;
				default:
					Log.i(TAG, "ItemDataAsyncTask::doInBackground() - No item found");
					break;
			}
			
			return null;
		}

    }
}
