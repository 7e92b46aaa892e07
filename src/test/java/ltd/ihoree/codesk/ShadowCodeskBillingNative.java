// Stands for the app's native (C++) side, which is not part of this project: a Robolectric shadow
// of CodeskBilling's seven native callbacks that records each call, in order, for tests and the
// example to read. Registered for every run in robolectric.properties (shadows=); without it each
// callback would throw UnsatisfiedLinkError.
package ltd.ihoree.codesk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Turns each native callback into one line appended to calls, so a test checks the order and
 * arguments of what CodeskBilling reported by comparing strings. The seven methods share only that
 * list, and nothing in this class ever clears it.
 */
@Implements(CodeskBilling.class)
public class ShadowCodeskBillingNative
{
    /** One line a call: "available true", "products [...]", "purchase id token", "deferred id",
     *  "failed id: message", "cancelled id", "restored". */
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void nativeOnAvailable(boolean available) { calls.add("available " + available); }

    @Implementation
    protected static void nativeOnProducts(String productsJson) { calls.add("products " + productsJson); }

    @Implementation
    protected static void nativeOnPurchase(String productId, String purchaseToken) { calls.add("purchase " + productId + " " + purchaseToken); }

    @Implementation
    protected static void nativeOnDeferred(String productId) { calls.add("deferred " + productId); }

    @Implementation
    protected static void nativeOnFailed(String productId, String message) { calls.add("failed " + productId + ": " + message); }

    @Implementation
    protected static void nativeOnCancelled(String productId) { calls.add("cancelled " + productId); }

    @Implementation
    protected static void nativeOnRestored() { calls.add("restored"); }
}
