/*
 * Tests the billing bridge against the PlayStore class and reads back every call made toward the
 * native side as strings in calls. Each test starts with a reset store holding four products, a
 * new activity and a cleared wrapper singleton, so nothing carries over between tests. The helpers
 * wrap the asynchronous steps. connect queries the products and idles the main looper so the
 * store's callbacks run. buy sets the outcome the store will answer with, then launches the
 * purchase. Entries look like "products [...]", "available true", "purchase <id> <token>",
 * "cancelled <id>", "deferred <id>", "failed <id>: <reason>" and "restored".
 */
package ltd.ihoree.codesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.PricingPhase;
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails;
import com.android.billingclient.api.Purchase;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CodeskBillingTest
{
    /**
     * Alias for the static list the native shadow appends to. Because it outlives a test,
     * newAppRun clears it.
     */
    private static final List<String> calls = ShadowCodeskBillingNative.calls;
    private ActivityController<CodeskActivity> app;

    private static PricingPhase phase(String price, String period, int mode)
    {
        return new PricingPhase(price, period, mode);
    }

    @Before
    public void freshAppAndStore()
    {
        PlayStore.reset();
        newAppRun();
        app = Robolectric.buildActivity(CodeskActivity.class).setup();
        // pro_monthly has two offers. The first takes a non-null first argument and has one
        // monthly phase. The second takes null and has a finite weekly phase followed by an
        // infinite monthly phase. productRules expects $4.99, P1M and autoRenews true, which come
        // from the last phase of the null-argument offer.
        PlayStore.addProduct(new ProductDetails("pro_monthly", BillingClient.ProductType.SUBS, "Pro", null, List.of(
            new SubscriptionOfferDetails("intro", "pro-intro",
                List.of(phase("$3.99", "P1M", ProductDetails.RecurrenceMode.INFINITE_RECURRING))),
            new SubscriptionOfferDetails(null, "pro-base", List.of(
                phase("$1.99", "P1W", ProductDetails.RecurrenceMode.FINITE_RECURRING),
                phase("$4.99", "P1M", ProductDetails.RecurrenceMode.INFINITE_RECURRING))))));
        // Its only phase is FINITE_RECURRING, so it is published with autoRenews false.
        PlayStore.addProduct(new ProductDetails("pro_yearly", BillingClient.ProductType.SUBS, "Pro year", null, List.of(
            new SubscriptionOfferDetails(null, "year-base",
                List.of(phase("$39.99", "P1Y", ProductDetails.RecurrenceMode.FINITE_RECURRING))))));
        // Its only offer takes a non-null first argument. It is left out of the catalogue, and
        // buying it fails with "No regular subscription plan available".
        PlayStore.addProduct(new ProductDetails("legacy", BillingClient.ProductType.SUBS, "Legacy", null, List.of(
            new SubscriptionOfferDetails("winback", "legacy-winback",
                List.of(phase("$0.99", "P1M", ProductDetails.RecurrenceMode.INFINITE_RECURRING))))));
        // A one-time product with a flat price and no subscription offers, published with
        // isSubscription false.
        PlayStore.addProduct(new ProductDetails("lifetime", BillingClient.ProductType.INAPP, "Lifetime",
            new ProductDetails.OneTimePurchaseOfferDetails("$29.99"), null));
    }

    /** A new process: no billing wrapper yet, and nothing heard. */
    private static void newAppRun()
    {
        // Nulls the private static singleton by reflection, so the next bridge call builds a new
        // wrapper with no connection, as after a process restart.
        ReflectionHelpers.setStaticField(CodeskBilling.class, "sInstance", null);
        calls.clear();
    }

    private static void idle()
    {
        // Store callbacks are posted to the main looper, so no native call is heard until it
        // idles.
        ShadowLooper.idleMainLooper();
    }

    private static void connect(String productIds)
    {
        CodeskBilling.queryProducts(productIds);
        idle();
    }

    private static void buy(String productId, Purchase outcome)
    {
        PlayStore.setPurchaseOutcome(productId, outcome);
        CodeskBilling.launchPurchase(productId);
        idle();
    }

    private static Purchase purchased(String token, String... products)
    {
        return new Purchase(List.of(products), Purchase.PurchaseState.PURCHASED, token);
    }

    /** The array of the first nativeOnProducts call heard. */
    private static JSONArray published() throws Exception
    {
        // Strips the "products " prefix. This relies on the product list being the first call
        // heard, which holds right after a fresh start or calls.clear().
        return new JSONArray(calls.get(0).substring("products ".length()));
    }

    private static JSONObject product(JSONArray products, String id) throws Exception
    {
        for (int i = 0; i < products.length(); i++)
            if (products.getJSONObject(i).getString("id").equals(id))
                return products.getJSONObject(i);
        return null;
    }

    private static String last()
    {
        return calls.get(calls.size() - 1);
    }

    @Test
    public void queryProductsPublishesTheCatalogue() throws Exception
    {
        connect("pro_monthly,lifetime");
        // The catalogue is published first and availability second: two calls in all.
        assertEquals(2, calls.size());
        assertEquals("available true", calls.get(1));
        JSONArray products = published();
        assertEquals(2, products.length());
        JSONObject lifetime = product(products, "lifetime");
        assertEquals("Lifetime", lifetime.getString("title"));
        assertEquals("$29.99", lifetime.getString("price"));
        assertFalse(lifetime.getBoolean("isSubscription"));
        assertTrue(product(products, "pro_monthly").getBoolean("isSubscription"));
        assertTrue(CodeskBilling.isAvailable());
    }

    @Test
    public void productRules() throws Exception
    {
        // A null list and an empty list each report available false and publish nothing.
        connect(null);
        connect("");
        assertEquals(List.of("available false", "available false"), calls);
        assertFalse(CodeskBilling.isAvailable());

        calls.clear();
        // Worked case: spaces are trimmed and the blank entry is dropped. legacy has no plain
        // offer and missing is not in the store, so only pro_monthly and pro_yearly are published.
        connect(" pro_monthly , ,pro_yearly,legacy,missing");
        JSONArray products = published();
        assertEquals(2, products.length());
        JSONObject monthly = product(products, "pro_monthly");
        assertEquals("$4.99", monthly.getString("price"));
        assertEquals("P1M", monthly.getString("billingPeriod"));
        assertTrue(monthly.getBoolean("autoRenews"));
        assertFalse(product(products, "pro_yearly").getBoolean("autoRenews"));
        assertEquals("available true", calls.get(1));

        calls.clear();
        connect("missing");
        // An all-unknown list still publishes an empty array, then reports available false, so
        // availability needs at least one product found.
        assertEquals(List.of("products []", "available false"), calls);
    }

    @Test
    public void paidPurchaseIsDelivered()
    {
        connect("lifetime");
        buy("lifetime", purchased("tok-1", "lifetime"));
        assertEquals("purchase lifetime tok-1", last());
    }

    @Test
    public void purchaseOutcomes()
    {
        connect("pro_monthly,lifetime");
        // No outcome was set for pro_monthly, so the store answers with a cancellation.
        CodeskBilling.launchPurchase("pro_monthly");
        idle();
        assertEquals("cancelled pro_monthly", last());

        // A PENDING purchase is reported as deferred, with no token.
        buy("lifetime", new Purchase(List.of("lifetime"), Purchase.PurchaseState.PENDING, "tok-p"));
        assertEquals("deferred lifetime", last());

        calls.clear();
        buy("lifetime", purchased("tok-2", "lifetime", "pro_monthly"));
        // One purchase covering two products yields one "purchase" call per product, in the
        // purchase's order, both with the same token.
        assertEquals(List.of("purchase lifetime tok-2", "purchase pro_monthly tok-2"), calls);
    }

    @Test
    public void purchaseFailures()
    {
        // Before any connect this fails at once, so no idle is needed.
        CodeskBilling.launchPurchase("lifetime");
        assertEquals("failed lifetime: Billing not ready", last());

        connect("lifetime,legacy");
        CodeskBilling.launchPurchase("missing");
        assertEquals("failed missing: Unknown product", last());
        CodeskBilling.launchPurchase("legacy");
        assertEquals("failed legacy: No regular subscription plan available", last());

        app.pause().stop().destroy();
        CodeskBilling.launchPurchase("lifetime");
        // With the activity destroyed there is nothing to show the purchase flow on.
        assertEquals("failed lifetime: No foreground activity", last());
    }

    @Test
    public void observingDeliversOwnedPurchasesOnceConnected()
    {
        connect("lifetime");
        buy("lifetime", purchased("tok-1", "lifetime"));
        // Simulates a restart after buying: the store still owns tok-1, but the wrapper and calls
        // are gone.
        newAppRun();

        CodeskBilling.beginObserving();
        idle();
        assertTrue(calls.contains("purchase lifetime tok-1"));
        // Observing delivers owned purchases but never sends "restored", which only restore does.
        assertFalse(calls.contains("restored"));

        calls.clear();
        CodeskBilling.beginObserving();
        idle();
        // A second beginObserving delivers the owned purchase again, exactly once.
        assertEquals(List.of("purchase lifetime tok-1"), calls);
    }

    @Test
    public void restoreDeliversBothTypesThenFinishesOnce()
    {
        connect("lifetime,pro_monthly");
        buy("lifetime", purchased("tok-a", "lifetime"));
        buy("pro_monthly", purchased("tok-b", "pro_monthly"));
        newAppRun();

        CodeskBilling.restore();
        idle();
        int restored = calls.indexOf("restored");
        // Both the in-app and the subscription purchase must be delivered before "restored" is
        // sent.
        assertTrue(calls.subList(0, restored).containsAll(
            List.of("purchase lifetime tok-a", "purchase pro_monthly tok-b")));
        assertEquals(restored, calls.lastIndexOf("restored"));

        // Dropping and re-establishing the connection must not send "restored" a second time.
        PlayStore.disconnect();
        idle();
        connect("lifetime");
        assertEquals(restored, calls.lastIndexOf("restored"));
    }

    @Test
    public void acknowledgeMarksTheOwnedPurchase()
    {
        connect("lifetime");
        buy("lifetime", purchased("tok-1", "lifetime"));
        CodeskBilling.acknowledge("tok-1");
        // The acknowledgement is sent asynchronously, so the main looper is idled before checking
        // the store.
        idle();
        assertTrue(PlayStore.ownedPurchase("tok-1").isAcknowledged());
    }

    @Test
    public void acknowledgeSendsOnlyWhatNeedsSending()
    {
        connect("lifetime");
        buy("lifetime", purchased("tok-1", "lifetime"));
        buy("lifetime", purchased("tok-2", "lifetime"));
        CodeskBilling.acknowledge("tok-1");
        idle();
        CodeskBilling.acknowledge("tok-1");
        CodeskBilling.acknowledge("");
        idle();
        long sent = ShadowLog.getLogsForTag("CodeskBilling").stream()
            .filter(log -> log.msg.startsWith("acknowledge:")).count();
        // The repeated tok-1 and the empty token send nothing, so exactly one "acknowledge:" log
        // line appears.
        assertEquals(1, sent);

        newAppRun();
        CodeskBilling.acknowledge("tok-2");
        idle();
        // After a restart with no connect, acknowledging tok-2 reaches the store with nothing: a
        // connection must come first.
        assertFalse(PlayStore.ownedPurchase("tok-2").isAcknowledged());
    }
}
