/*
 * Play Billing stand-in (the library is not served by any registry): the products that a query found.
 */
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsResult {
    private final List<ProductDetails> list;

    QueryProductDetailsResult(List<ProductDetails> list) { this.list = list; }

    public List<ProductDetails> getProductDetailsList() { return list; }
}
