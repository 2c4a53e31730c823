/*
 * Play Billing stand-in (the library is not served by any registry): the answer to a product query.
 */
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult details);
}
