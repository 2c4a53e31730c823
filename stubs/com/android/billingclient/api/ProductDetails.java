/*
 * Play Billing stand-in (the library is not served by any registry): a product and its subscription offers.
 */
package com.android.billingclient.api;

import java.util.List;

public final class ProductDetails {
    private final String productId;
    private final List<SubscriptionOfferDetails> offers;

    /**
     * Unlike Play Billing, whose ProductDetails is built by the library from the store's JSON,
     * this stub is built directly from an id and offers.
     */
    public ProductDetails(String productId, List<SubscriptionOfferDetails> offers) {
        this.productId = productId;
        this.offers = offers;
    }

    public String getProductId() { return productId; }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return offers; }

    public static final class SubscriptionOfferDetails {
        private final String basePlanId, offerId, offerToken;

        public SubscriptionOfferDetails(String basePlanId, String offerId, String offerToken) {
            this.basePlanId = basePlanId;
            this.offerId = offerId;
            this.offerToken = offerToken;
        }

        public String getBasePlanId() { return basePlanId; }

        public String getOfferId() { return offerId; }

        public String getOfferToken() { return offerToken; }
    }
}
