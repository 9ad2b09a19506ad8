/*
 * Builds StoreSkuDetails and StorePurchase from store JSON, keeps them in a StoreInventory keyed
 * by SKU, and checks lookups, listing by item type and both ways of removing a purchase.
 */
package welnetra.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evsavo.fmm2019.AppTest;

import org.junit.Test;

import java.util.Collections;

/** StoreInventory with StoreSkuDetails and StorePurchase read from the store's JSON. */
public class StoreInventoryTest extends AppTest {
    @Test
    public void detailsAndPurchasesAreKeptBySku() throws Exception {
        StoreInventory inventory = new StoreInventory();
        inventory.addSkuDetails(new StoreSkuDetails("{\"productId\":\"editor\",\"type\":\"inapp\",\"price\":\"$1.99\","
                + "\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\",\"title\":\"Editor\",\"description\":\"Edit\"}"));
        StoreSkuDetails editor = inventory.getSkuDetails("editor");
        // 199 follows from price_amount_micros: 1990000 micros at 10000 micros per cent, while
        // getPrice keeps the display string.
        assertEquals(199, editor.getPriceCent());
        assertEquals("USD", editor.getCurrencyCode());
        assertEquals("$1.99", editor.getPrice());
        assertTrue(inventory.hasDetails("editor"));

        StorePurchase owned = new StorePurchase("inapp", "{\"productId\":\"editor\"}");
        inventory.addPurchase(owned);
        inventory.addPurchase(new StorePurchase("subs", "{\"productId\":\"season\"}"));
        // The type filter goes by the type each purchase was built with, so only the subs
        // purchase, season, is listed.
        assertEquals(Collections.singletonList("season"), inventory.getAllOwnedSkus("subs"));
        assertEquals("inapp", inventory.getPurchase("editor").getItemType());
        assertEquals(2, inventory.getAllOwnedPurchases().size());

        // erasePurchase removes by SKU, while removePurchase below takes the purchase object;
        // after both, nothing is owned.
        inventory.erasePurchase("season");
        assertFalse(inventory.hasPurchase("season"));
        inventory.removePurchase(owned);
        assertTrue(inventory.getAllOwnedSkus().isEmpty());
    }

    @Test(expected = NumberFormatException.class)
    public void detailsWithoutMicrosFail() throws Exception {
        // Without price_amount_micros the constructor fails with NumberFormatException.
        new StoreSkuDetails("{\"productId\":\"editor\",\"price\":\"$1.99\"}");
    }
}
