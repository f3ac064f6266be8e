// Stand-in for Play Billing's SkuDetails, written from the calls in MainActivity
// (getSku, getTitle); not the real library. Made only by the stand-in BillingClient.
package com.android.billingclient.api;

public final class SkuDetails {

    private final String sku;
    private final String type;
    private final String title;

    SkuDetails(String sku, String type, String title) {
        this.sku = sku;
        this.type = type;
        this.title = title;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    /**
     * This getter is package-private here, while the real getType() is public.
     */
    String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "SkuDetails{" + sku + ", " + type + ", " + title + "}";
    }
}
