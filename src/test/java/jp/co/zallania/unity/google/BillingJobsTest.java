package jp.co.zallania.unity.google;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingStore;

import java.util.Arrays;

import jp.co.zallania.unity.Host;
import jp.co.zallania.unity.amazon.AmazonActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingJobsTest {
    private AmazonActivity game;
    private InAppBillingStore store;
    /**
     * Set by startBuyFlow: the activity whose buy flow result the test answers.
     */
    private BillingActivity billing;

    @Before
    public void connect() throws Exception {
        game = Robolectric.buildActivity(AmazonActivity.class).setup().get();
        store = new InAppBillingStore(game);
        store.addProduct("coins", "Coins", "100");
        store.addProduct("gems", "Gems", "300");
        Host.serveStore(store);
        BillingUtility.bind();
        // The service connection arrives through the main looper, so billing calls made before
        // this idle see no store.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bindConnectsAndUnbindDisconnects() throws Exception {
        assertEquals(1, BillingUtility.requestForListing(new String[] { "coins" }).length);
        BillingUtility.unbind();
        shadowOf(Looper.getMainLooper()).idle();
        // Once unbound, listing answers a single empty string rather than an empty array.
        assertArrayEquals(new String[] { "" }, BillingUtility.requestForListing(new String[] { "coins" }));
    }

    @Test
    public void listsTheDetailsOfEachKnownProduct() throws Exception {
        String[] details = BillingUtility.requestForListing(new String[] { "gems", "unknown", "coins" });
        // Unknown SKUs are skipped, and the rest keep the order in which they were asked for.
        assertEquals(2, details.length);
        assertEquals("gems", new JSONObject(details[0]).getString("productId"));
        assertEquals("coins", new JSONObject(details[1]).getString("productId"));
    }

    @Test
    public void unpaidBuyFlowFailsAndPaidOneIsPurchased() throws Exception {
        Intent buyFlow = startBuyFlow("coins");
        shadowOf(billing).receiveResult(buyFlow, Activity.RESULT_CANCELED, store.answer(buyFlow));
        // Canceling gives one failure message, with the reason canceled, and no purchase.
        assertEquals(Arrays.asList("Shop.onPurchaseFailed(canceled)"), Host.unityMessages());

        Intent paid = buy("coins");
        JSONObject purchase = new JSONObject(paid.getStringExtra("INAPP_PURCHASE_DATA"));
        assertEquals("coins", purchase.getString("productId"));
        assertEquals("payload", purchase.getString("developerPayload"));
        // A paid purchase sends the signature first, then the purchase data, both to the object
        // named in requestForPurchase.
        assertEquals(Arrays.asList("Shop.onPurchaseFailed(canceled)", "Shop.setSignature(" + paid.getStringExtra("INAPP_DATA_SIGNATURE") + ")",
                "Shop.onPurchased(" + purchase + ")"), Host.unityMessages());
    }

    @Test
    public void unknownAndOwnedProductsFailWithTheirReasons() throws Exception {
        buy("coins");
        BillingUtility.requestForPurchase("unknown", "payload", "Shop");
        BillingUtility.requestForPurchase("coins", "payload", "Shop");
        // The store answers 4 for an unknown product and 7 for an owned one, and each maps to its
        // own reason text. subList(2, 4) skips the setSignature and onPurchased messages of the
        // earlier buy.
        assertEquals(Arrays.asList("Shop.onPurchaseFailed(Requested product is not available for purchase)",
                "Shop.onPurchaseFailed(Failure to purchase since item is already owned)"),
                Host.unityMessages().subList(2, 4));
    }

    @Test
    public void restoreHandsBackWhatIsOwnedAsAfterABuy() throws Exception {
        buy("gems");
        BillingUtility.requestForPurchasedItems("Restore");
        // Restoring sends the same two messages as the buy did, addressed to Restore instead of
        // Shop.
        assertEquals(Host.unityMessages().subList(0, 2).toString().replace("Shop.", "Restore."),
                Host.unityMessages().subList(2, 4).toString());
    }

    @Test
    public void consumeAnswersTheStoresCode() throws Exception {
        String token = new JSONObject(buy("coins").getStringExtra("INAPP_PURCHASE_DATA")).getString("purchaseToken");
        // The first consume returns 0 and frees the product. The second finds no owned purchase
        // with that token and returns the store's 8.
        assertEquals(0, BillingUtility.consume("Shop", token));
        assertEquals(8, BillingUtility.consume("Shop", token));
    }

    /** The buy flow that BillingActivity starts for requestForPurchase. */
    private Intent startBuyFlow(String sku) throws Exception {
        BillingUtility.requestForPurchase(sku, "payload", "Shop");
        // BillingActivity is started through the game activity, so its intent is taken from the
        // game's started activities and the activity is set up here.
        billing = Robolectric.buildActivity(BillingActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        return shadowOf(billing).getNextStartedActivityForResult().intent;
    }

    /** Pays in the buy flow (the test's own call), and hands the result back to BillingActivity. */
    private Intent buy(String sku) throws Exception {
        Intent buyFlow = startBuyFlow(sku);
        // pay() makes the store own the product from then on, so buying the same SKU again fails
        // with 7.
        Intent paid = store.pay(buyFlow);
        shadowOf(billing).receiveResult(buyFlow, Activity.RESULT_OK, paid);
        return paid;
    }
}
