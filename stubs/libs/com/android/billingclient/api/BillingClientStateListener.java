// Stand-in for Play Billing's BillingClientStateListener, written from MainActivity's
// Connect_Billing; not the real library.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
