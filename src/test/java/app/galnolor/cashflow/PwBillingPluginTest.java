/*
 * Exercises the PwBilling plugin against BillingClient, whose static store decides which products
 * and purchases exist. The tests replace that store with Shop to sell "pro" and to record the
 * offer chosen. BillingClient posts every answer to the main looper, and reset puts the default
 * empty store back after each test so a Shop never carries over into the next test.
 * secondBuyWhileOpenIsBusy skips Page and steps the looper one task at a time to hold a flow open.
 */
package app.galnolor.cashflow;

import static org.junit.Assert.*;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails;
import com.android.billingclient.api.Purchase;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PwBillingPluginTest {
    /** Test-only store: sells "pro" with three offers; paid when asked. */
    static class Shop extends BillingClient.Store {
        /**
         * When paid is false, buy yields no purchase and purchases is empty, so every flow ends
         * cancelled.
         */
        final boolean paid;
        String token;
        Shop(boolean paid) { this.paid = paid; }
        @Override public List<ProductDetails> products(List<String> ids, String type) {
            // Three offers: plain monthly gives token A, yearly gives B, and monthly with offer id
            // "promo" gives C. The tests expect basePlanId "monthly" to choose C and an unknown
            // "weekly" to fall back to A, the first offer.
            return Collections.singletonList(new ProductDetails("pro", Arrays.asList(
                new SubscriptionOfferDetails("monthly", null, "A"),
                new SubscriptionOfferDetails("yearly", null, "B"),
                new SubscriptionOfferDetails("monthly", "promo", "C"))));
        }
        @Override public List<Purchase> purchases(String type) {
            // One purchased and one pending purchase of "pro"; paidStoreResolvesAndLists expects
            // owned to list only one entry.
            return paid ? Arrays.asList(new Purchase("t1", Collections.singletonList("pro"), Purchase.PurchaseState.PURCHASED, true),
                new Purchase("t2", Collections.singletonList("pro"), Purchase.PurchaseState.PENDING, false)) : Collections.emptyList();
        }
        @Override public Purchase buy(ProductDetails pd, String offerToken, String accountId) {
            // Records the offer token that the plugin passed, so the tests can check which offer
            // it picked.
            token = offerToken;
            // A null result is reported to the listener as USER_CANCELED, which is why the unpaid
            // buy resolves with cancelled true.
            return paid ? new Purchase("t1", Collections.singletonList(pd.getProductId()), Purchase.PurchaseState.PURCHASED, false) : null;
        }
    }

    @After public void reset() { BillingClient.store = new BillingClient.Store(); }

    @Test public void unpaidStore() throws Exception {
        Page p = new Page();
        assertEquals(0, p.call("PwBilling", "owned", "{}").data.getJSONArray("purchases").length());
        // A buy without productId is rejected as "invalid"; with "pro" but the default empty
        // store, it is rejected as "no_product".
        assertEquals("invalid", p.call("PwBilling", "buy", "{}").code);
        assertEquals("no_product", p.call("PwBilling", "buy", "{\"productId\":\"pro\"}").code);
    }

    @Test public void buyPicksTheOfferAndEndsUnpaid() throws Exception {
        Shop shop = new Shop(false);
        BillingClient.store = shop;
        Page p = new Page();
        p.call("PwBilling", "buy", "{\"productId\":\"pro\",\"basePlanId\":\"monthly\"}");
        assertEquals("C", shop.token);
        assertTrue(p.data.getBoolean("cancelled"));
        p.call("PwBilling", "buy", "{\"productId\":\"pro\",\"basePlanId\":\"weekly\"}");
        assertEquals("A", shop.token);
    }

    @Test public void secondBuyWhileOpenIsBusy() throws Exception {
        BillingClient.store = new Shop(false);
        Page p = new Page();
        // Called with no callback, so the first flow's answer is never awaited.
        p.act.getBridge().call("PwBilling", "buy", new org.json.JSONObject("{\"productId\":\"pro\"}"), null);
        // Connection, then the product query: the first purchase flow is open.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        // The first task finishes the connection and the second delivers the product query. The
        // flow's own posted task stays queued, so the plugin still sees a purchase open.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        assertEquals("busy", p.call("PwBilling", "buy", "{\"productId\":\"pro\"}").code);
    }

    @Test public void paidStoreResolvesAndLists() throws Exception {
        BillingClient.store = new Shop(true);
        Page p = new Page();
        p.call("PwBilling", "buy", "{\"productId\":\"pro\"}");
        // purchaseToken and pending come from the Purchase that Shop.buy returned.
        assertEquals("t1", p.data.getString("purchaseToken"));
        assertFalse(p.data.getBoolean("pending"));
        p.call("PwBilling", "owned", "{}");
        assertEquals(1, p.data.getJSONArray("purchases").length());
        assertEquals("pro", p.data.getJSONArray("purchases").getJSONObject(0).getString("productId"));
    }
}
