package welnetra.store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreInventory {

    /**
     * Both maps are keyed by SKU, so adding a second entry for the same SKU replaces the first
     * rather than keeping both.
     */
    Map<String,StoreSkuDetails> mSkuMap = new HashMap<String,StoreSkuDetails>();
    Map<String,StorePurchase> mPurchaseMap = new HashMap<String,StorePurchase>();

    StoreInventory(){}

    /* Returns the listing details for an in-app product. */
    public StoreSkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    /** Returns the listing details of all known products. */
    public List<StoreSkuDetails> getAllSku() {
        // Returns a fresh copy each call, so callers may modify the list without touching the
        // inventory; order follows the HashMap and is not stable.
        return new ArrayList<>(mSkuMap.values());
    }

    /* Returns the purchase information of an owned in-app product. */
    public StorePurchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    /* Returns whether or not the given SKU has a purchase in the inventory */
    public boolean hasPurchase(String sku){
        return mPurchaseMap.containsKey(sku);
    }
    /* Returns whether or not the given SKU is in the Details list */
    public boolean hasDetails(String sku){
        return mSkuMap.containsKey(sku);
    }

    /** Erase a purchase (locally) from the inventory, given its product ID. */
    public void erasePurchase(String sku) {
        // The containsKey check is not needed for correctness; remove on an absent key does
        // nothing.
        if (mPurchaseMap.containsKey(sku)){
            mPurchaseMap.remove(sku);
        }
    }

    /** Returns a list of all owned product SKUs. */
    List<String> getAllOwnedSkus() {
        return new ArrayList<>(mPurchaseMap.keySet());
    }

    /** Returns a list of all owned product purchases. */
    List<StorePurchase> getAllOwnedPurchases() {
        return new ArrayList<>(mPurchaseMap.values());
    }

    /** Returns a list of all owned product SKUs matching the given item type. */
    List<String> getAllOwnedSkus(String itemType) {
        List<String> result = new ArrayList<>();
        for (StorePurchase p : mPurchaseMap.values()) {
            // Every purchase must have a non-null item type or this throws; a null itemType
            // argument simply matches nothing.
            if (p.getItemType().equals(itemType)) {
                result.add(p.getSku());
            }
        }
        return result;
    }

    /* Returns a list of all purchased Purchases. */
    List<StorePurchase> getAllPurchases() {
        // Same contents as getAllOwnedPurchases; both return a new list of every stored purchase.
        return new ArrayList<>(mPurchaseMap.values());
    }

    void addSkuDetails(StoreSkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }

    void addPurchase(StorePurchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }

    void removePurchase(StorePurchase p) {mPurchaseMap.remove(p.getSku());}
}
