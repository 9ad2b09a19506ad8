package welnetra.store;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 */
public class StoreSkuDetails {
    String mItemType;
    String mSku;
    String mType;
    String mPrice;
    String mTitle;
    String mDescription;
    String mJson;
    String currency;
    int price_in_cent;


    /**
     * Defaults the item type to "inapp" when the caller does not supply one.
     */
    public StoreSkuDetails(String jsonSkuDetails) throws JSONException {
        this("inapp", jsonSkuDetails);
    }

    public StoreSkuDetails(String itemType, String jsonSkuDetails)
            throws JSONException {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(mJson);
        // optString returns "" for absent keys, so the string fields are never null but may be
        // empty.
        mSku = o.optString("productId");
        mType = o.optString("type");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");

        String price_micros = o.optString("price_amount_micros");
        // Micros are millionths of the currency unit, so dividing by 10000 gives hundredths:
        // 1990000 micros becomes 199. A missing or non-numeric field yields "" and makes parseLong
        // throw NumberFormatException, failing construction.
        price_in_cent = (int) (Long.parseLong(price_micros) / 10000);

        currency = o.optString("price_currency_code");
    }

    /**
     * Returns the product ID for this details record.
     */
    public String getSku() {
        return mSku;
    }

    /**
     * Returns the item type of the product.
     */
    public String getType() {
        return mType;
    }

    /**
     * Returns a formatted price (for example, "$1.99"). Does not always include currency (i.e. may be just "1.99") .
     */
    public String getPrice() {
        return mPrice;
    }

    /**
     * Returns the currency
     */
    public String getCurrencyCode() {
        return currency;
    }


    /**
     * Returns the cost of the product in hundredths of the currency unit.
     */
    public int getPriceCent(){
        return price_in_cent;
    }

    /**
     * Returns the title of the product.
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Returns the description of the product.
     */
    public String getDescription() {
        return mDescription;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
