// Stand-in for Play Billing's AcknowledgePurchaseResponseListener, written from
// MainActivity's handlePurchase; not the real library.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
