// Stand-in for the Play Billing library 3.x (a store service, not served here): see README.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Answers as a store where nothing has been bought: a billing flow by itself buys nothing. Only
 * a test's own call to recordPurchase makes a purchase, which is then reported to the listener of
 * the open billing flow and in later purchase queries.
 */
public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    /** The purchases made in each application. */
    private static final Map<Context, List<Purchase>> purchases = new WeakHashMap<>();
    private static final Map<Context, PurchasesUpdatedListener> openFlows = new WeakHashMap<>();

    private final Context app;
    private final PurchasesUpdatedListener listener;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.app = context.getApplicationContext();
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * A no-op here; the library's build throws unless this was called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    /**
     * Reports OK at once, unlike the library, which first binds to the Play Store service.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    /**
     * Ignores skuType and returns all recorded purchases; the library returns only those of that
     * type.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(purchasesOf(app)));
    }

    /**
     * Gives details for every requested sku; the library leaves out skus the store does not know.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList())
            details.add(new SkuDetails(sku));
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        openFlows.put(app, listener);
        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        for (Purchase purchase : purchasesOf(app))
            if (purchase.getPurchaseToken().equals(params.getPurchaseToken()))
                purchase.acknowledged = true;
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
    }

    /** For tests only: the user buys sku in the store. */
    public static void recordPurchase(Context context, String sku) {
        Context app = context.getApplicationContext();
        List<Purchase> list = purchasesOf(app);
        Purchase purchase = new Purchase(sku, "token-" + sku + "-" + list.size());
        list.add(purchase);
        PurchasesUpdatedListener flow = openFlows.remove(app);
        if (flow != null) {
            List<Purchase> bought = new ArrayList<>();
            bought.add(purchase);
            flow.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), bought);
        }
    }

    private static List<Purchase> purchasesOf(Context app) {
        List<Purchase> list = purchases.get(app);
        if (list == null) {
            list = new ArrayList<>();
            purchases.put(app, list);
        }
        return list;
    }
}
