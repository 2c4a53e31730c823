/*
 * Play Billing stand-in (the library is not served by any registry): a purchase and its state.
 */
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
        private PurchaseState() {}
    }

    private final String token;
    private final List<String> products;
    private final int state;
    private final boolean acknowledged;

    /**
     * Play Billing builds a Purchase from the store's JSON and signature; this stub takes the
     * fields directly.
     */
    public Purchase(String token, List<String> products, int state, boolean acknowledged) {
        this.token = token;
        this.products = products;
        this.state = state;
        this.acknowledged = acknowledged;
    }

    public String getPurchaseToken() { return token; }

    public List<String> getProducts() { return products; }

    public int getPurchaseState() { return state; }

    public boolean isAcknowledged() { return acknowledged; }
}
