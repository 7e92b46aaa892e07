// Plain stand-in for Google Play Billing. The real client only binds to the Play Store app's
// billing service, which no machine here has, so these classes answer as that store would: this
// one holds the store's side, BillingClient answers through it. The catalogue and the owned
// purchases start empty, and nobody has paid: a purchase flow ends cancelled unless a test's own
// call set its outcome.
package com.android.billingclient.api;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PlayStore
{
    static final List<ProductDetails> catalogue = new CopyOnWriteArrayList<>();
    /** Owned purchases by token. */
    static final Map<String, Purchase> owned = new ConcurrentHashMap<>();
    /** The outcome of each product's next purchase flow, set only by a test. */
    static final Map<String, Purchase> outcomes = new ConcurrentHashMap<>();
    /** The state listeners of the connected clients. */
    static final List<BillingClientStateListener> connections = new CopyOnWriteArrayList<>();

    private PlayStore()
    {
    }

    public static void addProduct(ProductDetails product)
    {
        catalogue.add(product);
    }

    /** For tests only: the next flow for this product ends with this purchased or pending purchase. */
    public static void setPurchaseOutcome(String productId, Purchase purchase)
    {
        outcomes.put(productId, purchase);
    }

    /** The owned purchase with this token, or null. */
    public static Purchase ownedPurchase(String purchaseToken)
    {
        return owned.get(purchaseToken);
    }

    /** The billing service goes away: each connected client hears onBillingServiceDisconnected. */
    public static void disconnect()
    {
        Handler main = new Handler(Looper.getMainLooper());
        for (BillingClientStateListener listener : connections)
            main.post(listener::onBillingServiceDisconnected);
        connections.clear();
    }

    /** Empties the catalogue, the owned purchases, the outcomes and the connections. */
    public static void reset()
    {
        catalogue.clear();
        owned.clear();
        outcomes.clear();
        connections.clear();
    }

    /**
     * An id missing from the catalogue gives null, so queryPurchasesAsync leaves out owned
     * purchases of that product, whereas the real client returns owned purchases without any
     * catalogue lookup.
     */
    static String typeOf(String productId)
    {
        for (ProductDetails pd : catalogue)
            if (pd.getProductId().equals(productId))
                return pd.getProductType();
        return null;
    }
}
