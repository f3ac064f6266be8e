// Stand-in for Play Billing's Purchase (and Purchase.PurchasesResult, Purchase.PurchaseState),
// written from the calls in MainActivity (getSku, getPurchaseState, isAcknowledged,
// getPurchaseToken, getPackageName, PurchasesResult.getPurchasesList); not the real library.
// Instances are snapshots made only by the stand-in BillingClient.
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {

    private final String sku;
    private final String purchaseToken;
    private final String packageName;
    private final int purchaseState;
    private final boolean acknowledged;

    /**
     * The real Purchase is made from the store's JSON and signature and has more getters, such as
     * getOrderId.
     */
    Purchase(String sku, String purchaseToken, String packageName, int purchaseState,
            boolean acknowledged) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.packageName = packageName;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public String toString() {
        return "Purchase{" + sku + ", state=" + purchaseState + ", acknowledged=" + acknowledged + "}";
    }

    /** States of a purchase; the stand-in only ever makes PURCHASED ones. */
    public static final class PurchaseState {

        /**
         * The real class also has UNSPECIFIED_STATE and PENDING.
         */
        public static final int PURCHASED = 1;

        private PurchaseState() {
        }
    }

    /** The answer of BillingClient.queryPurchases. */
    public static final class PurchasesResult {

        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        /** The purchases owned, or null when the query failed (client not connected). */
        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }

        /**
         * This getter is package-private here, unlike the real getBillingResult, which is public.
         */
        BillingResult getBillingResult() {
            return billingResult;
        }
    }
}
