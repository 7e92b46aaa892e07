/*
 * Wraps Google Play Billing in a lazily created singleton that the native side drives through
 * static entry points and hears back from through the native callbacks. Each entry point first
 * records what was asked (wanted ids, observe, restore), then calls ensureClient, which builds the
 * client from CodeskActivity's application context and connects; when setup succeeds, the recorded
 * work is replayed. Product details are fetched subscriptions-first, then one-time, into a cache
 * that is published as JSON and later used to launch purchases. Delivered purchases record each
 * token's acknowledged state, which acknowledge consults to skip tokens Play already acknowledged.
 */
package ltd.ihoree.codesk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Thin Google Play Billing wrapper.
 *
 * The product ids are passed in at runtime. The native side drives this via JNI and
 * observes the results through the static native callbacks below. Queries fail gracefully
 * (available=false), so this is safe before any product exists.
 *
 * Purchases are acknowledged client-side; for subscriptions only the regular base-plan
 * offer is offered.
 */
public final class CodeskBilling
{
    private static final String TAG = "CodeskBilling";

    // --- native callbacks ---
    private static native void nativeOnAvailable(boolean available);        // whether products can be bought
    private static native void nativeOnProducts(String productsJson);       // [{id,title,price,isSubscription,billingPeriod,autoRenews}]
    private static native void nativeOnPurchase(String productId, String purchaseToken); // owned purchase
    private static native void nativeOnDeferred(String productId);          // pending purchase
    private static native void nativeOnFailed(String productId, String message); // purchase/launch error
    private static native void nativeOnCancelled(String productId);         // user dismissed the Play dialog
    private static native void nativeOnRestored();                          // restore flow finished

    /**
     * Continuation used to chain the asynchronous queries so the next step starts only after the
     * previous callback has run.
     */
    private interface Done { void run(); }

    /**
     * Created on first use by get() and never reset, so cached products and flags live for the
     * whole process.
     */
    private static CodeskBilling sInstance;

    private BillingClient billingClient;
    /**
     * Written from the billing setup and disconnect callbacks and read by the JNI entry points,
     * hence volatile.
     */
    private volatile boolean connected = false;
    // ProductDetails cache keyed by product id.
    private final Map<String, ProductDetails> products = new ConcurrentHashMap<>();
    // Acknowledged state per purchase token.
    private final Map<String, Boolean> acknowledged = new ConcurrentHashMap<>();
    /**
     * Raw pieces of the comma split, untrimmed; for "a,,b" this holds "a", "" and "b", and
     * queryOneType later trims them and skips the empty one.
     */
    private String[] wantedIds = new String[0];   // product ids set by queryProducts()
    /**
     * Set by beginObserving and never cleared, so every successful connection, including
     * reconnects, re-queries owned purchases.
     */
    private volatile boolean observeOwnedPurchases = false;
    /**
     * Remembers a restore asked for before the client was connected; doRestore clears it once the
     * query actually starts.
     */
    private volatile boolean restoreRequested = false;
    /**
     * Empty means no flow is in flight, in which case cancel and failure callbacks receive an
     * empty product id.
     */
    private volatile String launchingProductId = ""; // product whose flow is in flight

    /**
     * Results of a launched purchase flow. OK with a list delivers each purchase; cancel and every
     * other outcome, including OK with a null list, report the remembered product and clear it so
     * a later callback is not attributed to it.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
        int code = billingResult.getResponseCode();
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            launchingProductId = "";
            for (Purchase p : purchases)
                deliver(p);
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            String pid = launchingProductId;
            launchingProductId = "";
            nativeOnCancelled(pid);
        } else {
            String pid = launchingProductId;
            launchingProductId = "";
            nativeOnFailed(pid, "billing error " + code + ": "
                + billingResult.getDebugMessage());
        }
    };

    private CodeskBilling()
    {
    }

    /**
     * Synchronized so that concurrent first calls from native threads still create a single
     * instance.
     */
    private static synchronized CodeskBilling get()
    {
        if (sInstance == null)
            sInstance = new CodeskBilling();
        return sInstance;
    }

    // --------------------------------------------------------------- JNI entry points

    /** True when connected and at least one product has been loaded. */
    public static boolean isAvailable()
    {
        CodeskBilling b = get();
        // After a disconnect the product map is kept, but connected is false, so this still
        // reports false.
        return b.connected && !b.products.isEmpty();
    }

    /** Enable observation of owned purchases. */
    public static void beginObserving()
    {
        CodeskBilling b = get();
        b.observeOwnedPurchases = true;
        // If the client is not connected yet, the setup callback sees observeOwnedPurchases and
        // runs the query then.
        b.ensureClient();
        if (b.connected)
            b.queryOwnedPurchases(() -> {}); // observe + deliver, but no Restore finish event
    }

    /** Query a comma separated list of product ids, then publish matching product details. */
    public static void queryProducts(String productIdCsv)
    {
        CodeskBilling b = get();
        // A null or empty list leaves no ids, and doQueryProducts then reports unavailable.
        b.wantedIds = TextUtils.isEmpty(productIdCsv) ? new String[0] : productIdCsv.split(",");
        b.ensureClient();
        // When not connected, onBillingSetupFinished runs doQueryProducts instead.
        if (b.connected)
            b.doQueryProducts();
    }

    /** Launch the purchase flow for this product. */
    public static void launchPurchase(String productId)
    {
        get().doLaunch(productId);
    }

    /** Deliver owned purchases, then report that restore has finished. */
    public static void restore()
    {
        CodeskBilling b = get();
        b.restoreRequested = true;
        b.ensureClient();
        // When not connected, restoreRequested stays true and the setup callback calls doRestore.
        if (b.connected)
            b.doRestore();
    }

    /** Acknowledge a purchase token. */
    public static void acknowledge(String purchaseToken)
    {
        get().doAcknowledge(purchaseToken);
    }

    // --------------------------------------------------------------- internals

    private void ensureClient()
    {
        // An existing client is reused; if it lost its connection, any entry point that calls this
        // reconnects it.
        if (billingClient != null) {
            if (!connected)
                startConnection();
            return;
        }
        Context ctx = CodeskActivity.appContext();
        // Before the activity has stored a context there is no client; the recorded flags stay set
        // and a later entry point retries.
        if (ctx == null) {
            Log.w(TAG, "no app context — billing unavailable");
            return;
        }
        // Pending purchases are enabled for one-time products, so deliver can receive PENDING
        // purchases and report them as deferred.
        billingClient = BillingClient.newBuilder(ctx)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build();
        startConnection();
    }

    private void startConnection()
    {
        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult result)
            {
                // Setup succeeds only on an OK response; any other code leaves the client
                // unconnected and reports unavailable.
                connected = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
                Log.i(TAG, "billing setup: " + result.getResponseCode() + " "
                    + result.getDebugMessage());
                if (connected) {
                    // Products are re-queried on every successful connection, and pending observe
                    // and restore requests are replayed after that query starts.
                    doQueryProducts();
                    if (observeOwnedPurchases)
                        queryOwnedPurchases(() -> {});
                    if (restoreRequested)
                        doRestore();
                } else {
                    nativeOnAvailable(false);
                }
            }

            @Override
            public void onBillingServiceDisconnected()
            {
                // Nothing reconnects here; the next entry point that calls ensureClient restarts
                // the connection.
                connected = false;
                // Keep the last-known product map; do not clear it.
                nativeOnAvailable(false);
            }
        });
    }

    private void doQueryProducts()
    {
        // With no wanted ids the cache is left untouched and only unavailability is reported.
        if (wantedIds.length == 0) {
            nativeOnAvailable(false);
            return;
        }
        // The cache is cleared, then every wanted id is queried as a subscription and then as a
        // one-time product; publishProducts runs once, after the second query's callback.
        products.clear();
        queryOneType(BillingClient.ProductType.SUBS, () ->
            queryOneType(BillingClient.ProductType.INAPP, this::publishProducts));
    }

    /**
     * Returns the first offer with no offer id and at least one pricing phase, or null when the
     * product has none.
     */
    private static ProductDetails.SubscriptionOfferDetails regularOffer(ProductDetails pd)
    {
        List<ProductDetails.SubscriptionOfferDetails> offers = pd.getSubscriptionOfferDetails();
        if (offers == null)
            return null;
        for (ProductDetails.SubscriptionOfferDetails offer : offers) {
            // A null offer id is the subscription's regular base-plan offer.
            if (offer.getOfferId() == null && offer.getPricingPhases() != null
                && !offer.getPricingPhases().getPricingPhaseList().isEmpty())
                return offer;
        }
        return null;
    }

    private void publishProducts()
    {
        JSONArray arr = new JSONArray();
        // ConcurrentHashMap gives no fixed iteration order, so the order of entries in the JSON
        // can vary between publishes.
        for (ProductDetails pd : products.values()) {
            JSONObject o = new JSONObject();
            try {
                o.put("id", pd.getProductId());
                o.put("title", pd.getTitle());
                ProductDetails.OneTimePurchaseOfferDetails oneTime = pd.getOneTimePurchaseOfferDetails();
                String price;
                // A product with one-time offer details is treated as one-time; anything else must
                // have a regular subscription offer to be listed.
                if (oneTime != null) {
                    price = oneTime.getFormattedPrice();
                    o.put("isSubscription", false);
                } else {
                    ProductDetails.SubscriptionOfferDetails offer = regularOffer(pd);
                    if (offer == null)
                        continue; // skip subscriptions without a regular offer
                    List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
                    // The last pricing phase is taken as the recurring price; for phases [trial,
                    // monthly] the monthly phase supplies price, period and renewal.
                    ProductDetails.PricingPhase base = phases.get(phases.size() - 1);
                    price = base.getFormattedPrice();
                    o.put("isSubscription", true);
                    o.put("billingPeriod", base.getBillingPeriod()); // ISO-8601
                    // Only INFINITE_RECURRING counts as auto-renewing; finite or non-recurring
                    // phases give false.
                    o.put("autoRenews", base.getRecurrenceMode() == ProductDetails.RecurrenceMode.INFINITE_RECURRING);
                }
                o.put("price", price);
                arr.put(o);
            } catch (Exception e) {
                Log.w(TAG, "could not publish product " + pd.getProductId(), e);
            }
        }
        nativeOnProducts(arr.toString());
        // Availability here counts only products that made it into the JSON, so subscriptions
        // without a regular offer do not count.
        nativeOnAvailable(arr.length() > 0);
    }

    private void queryOneType(String productType, Done done)
    {
        List<QueryProductDetailsParams.Product> list = new ArrayList<>();
        for (String rawId : wantedIds) {
            String id = rawId.trim();
            if (id.isEmpty())
                continue;
            list.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(id)
                .setProductType(productType)
                .build());
        }
        // When every id is blank, done runs immediately and synchronously so the chain still
        // reaches publishProducts.
        if (list.isEmpty()) {
            done.run();
            return;
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(list).build();
        billingClient.queryProductDetailsAsync(params, (br, result) -> {
            // Ids that do not exist under this product type come back unfetched; a product
            // returned by both queries ends up as the one-time entry because that query runs
            // second.
            if (br.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (ProductDetails pd : result.getProductDetailsList())
                    products.put(pd.getProductId(), pd);
                if (!result.getUnfetchedProductList().isEmpty())
                    Log.w(TAG, "queryProductDetails(" + productType + ") left "
                        + result.getUnfetchedProductList().size() + " products unfetched");
            } else {
                Log.w(TAG, "queryProductDetails(" + productType + ") failed: "
                    + br.getResponseCode() + " " + br.getDebugMessage());
            }
            // Runs on success and failure alike, so a failed subscription query still lets the
            // one-time query and the publish happen.
            done.run();
        });
    }

    private void doLaunch(String productId)
    {
        // The Play purchase dialog must be launched from a live activity.
        Activity activity = CodeskActivity.currentActivity();
        if (activity == null) {
            nativeOnFailed(productId, "No foreground activity");
            return;
        }
        if (billingClient == null || !connected) {
            nativeOnFailed(productId, "Billing not ready");
            return;
        }
        // The id must match one returned by the last product query exactly, since the cache is
        // keyed by Play's product id.
        ProductDetails pd = products.get(productId);
        if (pd == null) {
            nativeOnFailed(productId, "Unknown product");
            return;
        }

        // Remember the product so onPurchasesUpdated can attribute cancel/fail to it.
        launchingProductId = productId;

        BillingFlowParams.ProductDetailsParams.Builder paramsBuilder =
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(pd);
        // One-time products need no offer token; subscriptions must name the regular base-plan
        // offer's token.
        if (pd.getOneTimePurchaseOfferDetails() == null) {
            ProductDetails.SubscriptionOfferDetails offer = regularOffer(pd);
            if (offer == null) {
                nativeOnFailed(productId, "No regular subscription plan available");
                return;
            }
            paramsBuilder.setOfferToken(offer.getOfferToken());
        }
        List<BillingFlowParams.ProductDetailsParams> productDetailsParams = new ArrayList<>();
        productDetailsParams.add(paramsBuilder.build());

        BillingFlowParams flow = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParams)
            .build();
        // This result only says whether the dialog opened; the purchase outcome arrives later
        // through purchasesUpdatedListener.
        BillingResult result = billingClient.launchBillingFlow(activity, flow);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            launchingProductId = "";
            nativeOnFailed(productId, "launch failed: " + result.getDebugMessage());
        }
    }

    private void deliver(Purchase purchase)
    {
        List<String> productIds = purchase.getProducts();
        // The first product id labels a deferred purchase; a completed purchase reports every id
        // it contains.
        String productId = productIds == null || productIds.isEmpty() ? "" : productIds.get(0);
        int state = purchase.getPurchaseState();
        if (state == Purchase.PurchaseState.PENDING) {
            nativeOnDeferred(productId);     // not yet paid
            return;
        }
        // Any state other than PENDING and PURCHASED is ignored until Play reports a definitive
        // one.
        if (state != Purchase.PurchaseState.PURCHASED)
            return;                           // UNSPECIFIED — wait for the definitive state

        // Remember whether Play already acknowledged this token.
        acknowledged.put(purchase.getPurchaseToken(), purchase.isAcknowledged());
        // Each id receives the same token, so acknowledging any one of them acknowledges the whole
        // purchase.
        if (productIds != null) {
            for (String id : productIds)
                nativeOnPurchase(id, purchase.getPurchaseToken());
        }
    }

    private void doRestore()
    {
        // Without a connection the request stays pending in restoreRequested for the next
        // successful setup.
        if (billingClient == null || !connected)
            return;
        // Cleared before querying so a reconnect during the query does not start a second restore.
        restoreRequested = false;
        queryOwnedPurchases(this::finishRestore);
    }

    /**
     * Subscriptions are queried first, then one-time products; done runs after the second callback
     * whether either query succeeded.
     */
    private void queryOwnedPurchases(Done done)
    {
        queryPurchases(BillingClient.ProductType.SUBS, () ->
            queryPurchases(BillingClient.ProductType.INAPP, done));
    }

    private void queryPurchases(String productType, Done done)
    {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(productType).build();
        billingClient.queryPurchasesAsync(params, (result, purchases) -> {
            // A failed query delivers nothing but still continues the chain, so restore always
            // finishes once started.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (Purchase p : purchases)
                    deliver(p);
            }
            done.run();
        });
    }

    private void finishRestore()
    {
        nativeOnRestored();
    }

    private void doAcknowledge(String purchaseToken)
    {
        // Calls made while disconnected are dropped without a retry or a callback.
        if (billingClient == null || !connected || purchaseToken == null || purchaseToken.isEmpty())
            return;
        // Only tokens known to be acknowledged are skipped; a token never delivered in this
        // process is sent to Play anyway.
        if (Boolean.TRUE.equals(acknowledged.get(purchaseToken))) {
            Log.i(TAG, "purchase already acknowledged");
            return;
        }
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
        billingClient.acknowledgePurchase(params, result -> {
            // The token is marked only on OK, so a failed acknowledgement can be retried by
            // calling again.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                acknowledged.put(purchaseToken, true);
            Log.i(TAG, "acknowledge: " + result.getResponseCode());
        });
    }

}
