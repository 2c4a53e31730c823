/*
 * Play Billing stand-in (the library is not served by any registry): the connection's outcome.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);

    void onBillingServiceDisconnected();
}
