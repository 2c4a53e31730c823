/*
 * Play Billing stand-in (the library is not served by any registry; billing is not rebuilt). It
 * always connects, and its store sells nothing: no product is found, no purchase is owned and a
 * purchase flow ends cancelled, so every answer is unpaid. Only code among the tests may replace
 * the store.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        private BillingResponseCode() {}
    }

    public static final class ProductType {
        public static final String SUBS = "subs";
        private ProductType() {}
    }

    /** What the store holds. This one sells nothing and owns nothing. */
    public static class Store {
        public List<ProductDetails> products(List<String> productIds, String type) { return Collections.emptyList(); }

        public List<Purchase> purchases(String type) { return Collections.emptyList(); }

        /** The purchase that a flow ends with, or null when it ends cancelled. */
        public Purchase buy(ProductDetails product, String offerToken, String accountId) { return null; }
    }

    public static Store store = new Store();

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener l) { listener = l; return this; }

        public Builder enablePendingPurchases(PendingPurchasesParams p) { return this; }

        public BillingClient build() { return new BillingClient(listener); }
    }

    public boolean isReady() { return ready; }

    public void startConnection(BillingClientStateListener l) {
        main.post(() -> { ready = true; l.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")); });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<String> ids = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.products) ids.add(p.productId);
        String type = params.products.isEmpty() ? ProductType.SUBS : params.products.get(0).productType;
        List<ProductDetails> found = store.products(ids, type);
        main.post(() -> l.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""),
            new QueryProductDetailsResult(found)));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingFlowParams.ProductDetailsParams pp = params.products.get(0);
        main.post(() -> {
            Purchase p = store.buy(pp.productDetails, pp.offerToken, params.accountId);
            if (p == null) listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, ""), null);
            else listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(p));
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        List<Purchase> owned = store.purchases(params.productType);
        main.post(() -> l.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), owned));
    }
}
