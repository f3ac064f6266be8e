// Stand-in for Play Billing's BillingClient, written from the calls in MainActivity
// (Connect_Billing, Check_Subscriptions, Get_Subscription_Enabled, Get_Subscription_Availables,
// Buy_Subscription, handlePurchase); not the real library.
//
// It stands in for the store and answers UNPAID: startConnection reports OK (isReady becomes
// true), queryPurchases owns no purchase, querySkuDetailsAsync describes each SKU asked, and
// launchBillingFlow ends with no purchase (USER_CANCELED to the PurchasesUpdatedListener).
// The only way to own a purchase is a test's own call to recordPurchaseForTest(sku); it is
// kept in memory only.
//
// Threading: every listener callback is posted to the main looper (never called from inside
// the call that asked for it), as the store would answer; the connection's answer comes
// CONNECT_DELAY_MS later, as a service bind does. Under Robolectric the callbacks run
// when the main looper is idled (e.g. shadowOf(Looper.getMainLooper()).idle(); activity
// setup through ActivityController/ActivityScenario idles it already).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unlike Play Billing, which talks to the Play Store service, this client answers from memory: the
 * connection always succeeds and the purchase flow never makes a purchase.
 */
public class BillingClient {

    /** Response codes used in BillingResult. */
    public static final class BillingResponseCode {

        /**
         * Only four response codes exist here, while the real class has more, such as
         * BILLING_UNAVAILABLE and ITEM_ALREADY_OWNED.
         */
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;

        private BillingResponseCode() {
        }
    }

    /** Kinds of product. */
    public static final class SkuType {

        /**
         * Only SUBS exists here, while the real class also has INAPP.
         */
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    /** A purchase recorded by a test; mutable only for the acknowledged flag. */
    private static final class RecordedPurchase {
        final String sku;
        final String token;
        boolean acknowledged;

        RecordedPurchase(String sku, String token) {
            this.sku = sku;
            this.token = token;
        }
    }

    private static final List<RecordedPurchase> RECORDED_PURCHASES = new ArrayList<>();
    private static int tokenCounter;

    /**
     * TEST ONLY: records that the user owns a subscription to {@code sku}, so that later
     * queryPurchases(SkuType.SUBS) calls return it as PURCHASED and not yet acknowledged.
     * Kept in memory for the life of the JVM (or until clearPurchasesForTest()).
     * Nothing in the stand-in itself calls this.
     */
    public static void recordPurchaseForTest(String sku) {
        if (sku == null) {
            throw new IllegalArgumentException("sku must not be null");
        }
        synchronized (RECORDED_PURCHASES) {
            tokenCounter++;
            RECORDED_PURCHASES.add(new RecordedPurchase(sku, "test-token-" + tokenCounter + "-" + sku));
        }
    }

    /** TEST ONLY: forgets every purchase recorded by recordPurchaseForTest, back to unpaid. */
    public static void clearPurchasesForTest() {
        synchronized (RECORDED_PURCHASES) {
            RECORDED_PURCHASES.clear();
        }
    }

    private final String packageName;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    /** The store's service binds some time after the screen's first frame, as on a device. */
    private static final long CONNECT_DELAY_MS = 20;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.packageName = context.getPackageName();
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {

        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** Accepted for the app's call; the stand-in store never makes pending purchases. */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Context must be set");
            }
            if (listener == null) {
                throw new IllegalArgumentException("A PurchasesUpdatedListener must be set");
            }
            return new BillingClient(context, listener);
        }
    }

    /**
     * Always reports OK after CONNECT_DELAY_MS and never calls onBillingServiceDisconnected,
     * whereas the real service can fail to bind or drop the connection later.
     */
    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ready = true;
                if (listener != null) {
                    listener.onBillingSetupFinished(result(BillingResponseCode.OK, "Connected (stand-in store)"));
                }
            }
        }, CONNECT_DELAY_MS);
    }

    public boolean isReady() {
        return ready;
    }

    /** Answers at once; the list is null when not connected, else the purchases owned of that type. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(
                    result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected"), null);
        }
        List<Purchase> owned = new ArrayList<>();
        if (SkuType.SUBS.equals(skuType)) {
            synchronized (RECORDED_PURCHASES) {
                for (RecordedPurchase p : RECORDED_PURCHASES) {
                    owned.add(new Purchase(p.sku, p.token, packageName,
                            Purchase.PurchaseState.PURCHASED, p.acknowledged));
                }
            }
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), owned);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final BillingResult billingResult;
        final List<SkuDetails> details;
        if (!ready) {
            billingResult = result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
            details = null;
        } else if (params == null || params.getType() == null) {
            billingResult = result(BillingResponseCode.DEVELOPER_ERROR, "SKU type must be set");
            details = null;
        } else {
            billingResult = result(BillingResponseCode.OK, "");
            List<SkuDetails> list = new ArrayList<>();
            // Every non-null SKU asked for gets details with an invented title and no price, while
            // the real store returns only the products set up for the app.
            for (String sku : params.getSkus()) {
                if (sku != null) {
                    list.add(new SkuDetails(sku, params.getType(), sku + " subscription"));
                }
            }
            details = Collections.unmodifiableList(list);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSkuDetailsResponse(billingResult, details);
                }
            }
        });
    }

    /**
     * Returns OK when the (stand-in) flow is shown; the flow then ends with no purchase:
     * USER_CANCELED and a null list are posted to the PurchasesUpdatedListener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
        }
        if (activity == null || params == null || params.getSkuDetails() == null) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "Activity and SkuDetails must be set");
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(
                        result(BillingResponseCode.USER_CANCELED, "No purchase in the stand-in store"), null);
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            final AcknowledgePurchaseResponseListener listener) {
        final BillingResult billingResult;
        if (!ready) {
            billingResult = result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
        } else if (params == null || !markAcknowledged(params.getPurchaseToken())) {
            billingResult = result(BillingResponseCode.DEVELOPER_ERROR, "Unknown purchase token");
        } else {
            billingResult = result(BillingResponseCode.OK, "");
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAcknowledgePurchaseResponse(billingResult);
                }
            }
        });
    }

    private static boolean markAcknowledged(String token) {
        if (token == null) {
            return false;
        }
        synchronized (RECORDED_PURCHASES) {
            for (RecordedPurchase p : RECORDED_PURCHASES) {
                if (token.equals(p.token)) {
                    p.acknowledged = true;
                    return true;
                }
            }
        }
        return false;
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }
}
