/*
 * Play Billing stand-in (the library is not served by any registry): the end of a purchase flow.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
