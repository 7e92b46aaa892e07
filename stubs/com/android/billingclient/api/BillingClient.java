// Part of a plain stand-in for Google Play Billing (see PlayStore.java): only what CodeskBilling
// calls. Every answer comes later on the main thread, never inside the call.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class BillingClient
{
    public static final class BillingResponseCode
    {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType
    {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener)
    {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context)
    {
        return new Builder();
    }

    public static final class Builder
    {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }
        public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }
        public BillingClient build() { return new BillingClient(listener); }
    }

    private static BillingResult result(int code, String message)
    {
        return new BillingResult(code, message);
    }

    /**
     * The real client binds to the store's billing service and can fail; here setup always ends OK
     * on a later main-loop turn, and only then is the listener added to PlayStore.connections.
     */
    public void startConnection(BillingClientStateListener stateListener)
    {
        main.post(() -> {
            PlayStore.connections.add(stateListener);
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener)
    {
        List<ProductDetails> found = new ArrayList<>();
        List<String> unfetched = new ArrayList<>();
        for (QueryProductDetailsParams.Product asked : params.productList) {
            ProductDetails match = null;
            for (ProductDetails pd : PlayStore.catalogue)
                if (pd.getProductId().equals(asked.productId) && pd.getProductType().equals(asked.productType))
                    match = pd;
            if (match != null)
                found.add(match);
            else
                unfetched.add(asked.productId);
        }
        main.post(() -> responseListener.onProductDetailsResponse(result(BillingResponseCode.OK, ""),
            new QueryProductDetailsResult(found, unfetched)));
    }

    /**
     * The activity is ignored and no purchase screen shows: only the first product's preset
     * outcome counts, and it is used up, so a later flow without a new outcome reports
     * USER_CANCELED with null purchases.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        BillingFlowParams.ProductDetailsParams asked = params.productDetailsParamsList.get(0);
        ProductDetails pd = asked.productDetails;
        if (ProductType.SUBS.equals(pd.getProductType())) {
            boolean known = false;
            for (ProductDetails.SubscriptionOfferDetails offer : pd.getSubscriptionOfferDetails())
                known |= offer.getOfferToken().equals(asked.offerToken);
            if (!known)
                return result(BillingResponseCode.DEVELOPER_ERROR, "a subscription needs one of its offer tokens");
        }
        Purchase outcome = PlayStore.outcomes.remove(pd.getProductId());
        main.post(() -> {
            if (outcome == null) {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "user canceled"), null);
                return;
            }
            if (outcome.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                PlayStore.owned.put(outcome.getPurchaseToken(), outcome);
            listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), List.of(outcome));
        });
        return result(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener)
    {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase p : PlayStore.owned.values())
            if (params.productType.equals(PlayStore.typeOf(p.getProducts().get(0))))
                purchases.add(p);
        main.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener)
    {
        Purchase p = PlayStore.owned.get(params.purchaseToken);
        if (p != null)
            p.acknowledged = true;
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(p != null
            ? result(BillingResponseCode.OK, "")
            : result(BillingResponseCode.ITEM_NOT_OWNED, "not owned")));
    }
}
