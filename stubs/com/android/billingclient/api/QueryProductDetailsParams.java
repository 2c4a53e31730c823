/*
 * Play Billing stand-in (the library is not served by any registry): the products to look up.
 */
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsParams {
    final List<Product> products;

    private QueryProductDetailsParams(List<Product> products) { this.products = products; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private List<Product> products;

        public Builder setProductList(List<Product> list) { products = list; return this; }

        /**
         * Play Billing's build rejects a missing or empty product list; this stub accepts any
         * list, even null.
         */
        public QueryProductDetailsParams build() { return new QueryProductDetailsParams(products); }
    }

    public static final class Product {
        final String productId, productType;

        private Product(String productId, String productType) { this.productId = productId; this.productType = productType; }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private String productId, productType;

            public Builder setProductId(String id) { productId = id; return this; }

            public Builder setProductType(String t) { productType = t; return this; }

            public Product build() { return new Product(productId, productType); }
        }
    }
}
