/*
 * Play Billing stand-in (the library is not served by any registry): what a purchase flow buys.
 */
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
    final List<ProductDetailsParams> products;
    final String accountId;

    private BillingFlowParams(List<ProductDetailsParams> products, String accountId) {
        this.products = products;
        this.accountId = accountId;
    }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private List<ProductDetailsParams> products;
        private String accountId;

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) { products = list; return this; }

        public Builder setObfuscatedAccountId(String id) { accountId = id; return this; }

        /**
         * This build takes a null or empty product list as it is; Play Billing's build throws
         * IllegalArgumentException when no product details are given.
         */
        public BillingFlowParams build() { return new BillingFlowParams(products, accountId); }
    }

    public static final class ProductDetailsParams {
        final ProductDetails productDetails;
        final String offerToken;

        private ProductDetailsParams(ProductDetails pd, String offerToken) { productDetails = pd; this.offerToken = offerToken; }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private ProductDetails pd;
            private String offerToken;

            public Builder setProductDetails(ProductDetails p) { pd = p; return this; }

            public Builder setOfferToken(String t) { offerToken = t; return this; }

            public ProductDetailsParams build() { return new ProductDetailsParams(pd, offerToken); }
        }
    }
}
