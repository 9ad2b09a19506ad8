/*
 * Keeps the item type as given and the SKU read from the JSON's productId field; malformed JSON
 * throws JSONException, but a missing field does not.
 */
package welnetra.store;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app purchase, read from the store's JSON.
 */
public class StorePurchase {
    String mItemType;
    String mSku;

    public StorePurchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        mItemType = itemType;
        mSku = new JSONObject(jsonPurchaseInfo).optString("productId");
    }

    public String getSku() {
        return mSku;
    }

    public String getItemType() {
        return mItemType;
    }
}
