// Stand-in for Play Billing's SkuDetailsResponseListener, written from MainActivity's
// Get_Subscription_Availables; not the real library.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
