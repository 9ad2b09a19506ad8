/*
 * Checks how FmhPurchaseObserver handles Appstore SDK responses for the running main activity.
 * User data triggers a request for purchase updates. Purchases and updates are stored per user in
 * preferences named after the user id, keyed by the item number of the SKU, and the engine's
 * purchase list is cleared and refilled. Product data registers prices with the engine. SDK calls
 * are counted from the log lines the SDK writes under the "Kiwi" tag, and the log is cleared
 * before each step so the counts cover that step alone.
 */
package com.evsavo.fmm2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

/**
 * Purchases with the Amazon Appstore SDK: the test delivers to main's FmhPurchaseObserver the
 * responses that the Appstore, which this machine lacks, would send.
 */
public class PurchaseTest extends AppTest {
    private main game;
    /**
     * Receives the responses. It is built on game, whose user, preferences and engine calls it
     * drives.
     */
    private FmhPurchaseObserver observer;
    /**
     * The user that every response carries, matching the current user set before each test.
     */
    private final UserData user = new UserDataBuilder().setUserId("player").setMarketplace("US").build();

    @Before
    public void startGame() {
        game = start(main.class);
        observer = new FmhPurchaseObserver(game);
        // The current user decides which preferences file receives purchases.
        game.setCurrentUser("player");
        // Drops the log lines from starting main so the SDK counts start at zero.
        ShadowLog.clear();
    }

    private static Receipt receipt(String sku, ProductType type) {
        // Receipt ids follow the SKU, so each receipt is distinct.
        return new ReceiptBuilder().setReceiptId("receipt-" + sku).setSku(sku).setProductType(type).setPurchaseDate(new Date()).build();
    }

    private void purchase(PurchaseResponse.RequestStatus status, Receipt receipt) {
        observer.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(new RequestId()).setRequestStatus(status)
                .setUserData(user).setReceipt(receipt).build());
        // Every handled purchase clears the engine's purchase list, failed statuses included.
        // Waiting for that call therefore marks the response as processed.
        waitUntil(() -> engineCalls().contains("PISDClearPurchaseList"));
    }

    private SharedPreferences owned() {
        // Purchases are stored in private preferences named after the user id, one boolean per
        // item number.
        return game.getSharedPreferences("player", Context.MODE_PRIVATE);
    }

    private static long sdkCalls(String call) {
        // Counts log lines under the SDK's "Kiwi" tag that end in the call's name.
        return ShadowLog.getLogsForTag("Kiwi").stream().filter(item -> item.msg.endsWith(call)).count();
    }

    @Test
    public void purchasedItemIsStoredForTheUserFulfilledAndHandedToTheEngine() {
        observer.onUserDataResponse(new UserDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL).setUserData(user).build());
        // A successful user data response asks the SDK for purchase updates once and keeps the
        // user as current.
        waitUntil(() -> sdkCalls("sendGetPurchaseUpdates") == 1);
        assertEquals("player", game.getCurrentUser());

        purchase(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt("fmm2019_in_game_editor", ProductType.ENTITLED));

        // fmm2019_in_game_editor is item 1. Fulfilment is reported to the SDK once, and the
        // engine's list is cleared and then given PISDAddPurchasedItem(1, 1).
        assertTrue(owned().getBoolean("1", false));
        assertEquals(1, sdkCalls("sendNotifyFulfillment"));
        assertEquals(Arrays.asList("PISDClearPurchaseList", "PISDAddPurchasedItem(1, 1)"), engineCalls());
    }

    @Test
    public void purchaseStatusesDecideWhatIsStored() {
        purchase(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt("fmm2019_time_saver", ProductType.CONSUMABLE));
        // A consumable bought successfully is stored too, as item 2.
        assertTrue(owned().getBoolean("2", false));

        ShadowLog.clear();
        purchase(PurchaseResponse.RequestStatus.ALREADY_PURCHASED, receipt("fmm2019_full_game", ProductType.ENTITLED));
        // ALREADY_PURCHASED with a receipt is stored, the full game as item 0, without asking for
        // updates. Without a receipt it asks for updates instead.
        assertTrue(owned().getBoolean("0", false));
        assertEquals(0, sdkCalls("sendGetPurchaseUpdates"));

        ShadowLog.clear();
        purchase(PurchaseResponse.RequestStatus.ALREADY_PURCHASED, null);
        assertEquals(1, sdkCalls("sendGetPurchaseUpdates"));

        // Cleared so the failure cases start from an empty store.
        owned().edit().clear().commit();
        ShadowLog.clear();
        purchase(PurchaseResponse.RequestStatus.FAILED, receipt("fmm2019_full_game", ProductType.ENTITLED));
        ShadowLog.clear();
        purchase(PurchaseResponse.RequestStatus.INVALID_SKU, receipt("fmm2019_full_game", ProductType.ENTITLED));
        // FAILED and INVALID_SKU store nothing, and the engine only gets its list cleared.
        assertTrue(owned().getAll().isEmpty());
        assertEquals(Collections.singletonList("PISDClearPurchaseList"), engineCalls());
    }

    @Test
    public void purchaseUpdatesStoreEntitledReceiptsAndAskForMore() {
        observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setUserData(user)
                .setReceipts(Arrays.asList(receipt("fmm2019_full_game", ProductType.ENTITLED),
                        receipt("fmm2019_time_saver", ProductType.CONSUMABLE)))
                .setHasMore(true).build());
        waitUntil(() -> engineCalls().contains("PISDAddPurchasedItem(0, 1)"));

        // From updates only the entitled receipt is stored; the consumable time saver is not.
        assertFalse(owned().contains("2"));
        // hasMore true makes the observer ask for the next page of updates.
        assertEquals(1, sdkCalls("sendGetPurchaseUpdates"));
    }

    @Test
    public void productDataRegistersEachPriceWithTheEngine() {
        observer.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL)
                .setProductData(Collections.singletonMap("fmm2019_full_game", new ProductBuilder().setSku("fmm2019_full_game")
                        .setProductType(ProductType.ENTITLED).setTitle("Full game").setDescription("All of it").setPrice("$4.99").setSmallIconUrl("https://icons.example/full.png").build()))
                .build());

        // Each product's price and SKU are passed to the engine.
        waitUntil(() -> engineCalls().contains("PISDRegisterSaleProduct($4.99, fmm2019_full_game)"));
    }
}
