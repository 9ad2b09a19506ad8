package welnetra.store;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app purchase, read from the store's JSON.
 */
public class StorePurchase {
    String mItemType;
    String mSku;
    String mJson;

    public StorePurchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        mItemType = itemType;
        mJson = jsonPurchaseInfo;
        mSku = new JSONObject(mJson).optString("productId");
    }

    public String getSku() {
        return mSku;
    }

    public String getItemType() {
        return mItemType;
    }
}
