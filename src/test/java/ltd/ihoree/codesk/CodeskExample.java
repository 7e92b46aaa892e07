// The start: runs the app under Robolectric as Android would start it, then plays the native side,
// driving each bridge once in its real order and printing what came back. Not a test (surefire's
// default patterns skip it): mvn -q test -Dtest=CodeskExample
package ltd.ihoree.codesk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.ImageReader;
import android.os.Looper;
import android.widget.EditText;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.ProductDetails;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CodeskExample
{
    @Test
    public void run()
    {
        ActivityController<CodeskActivity> app = Robolectric.buildActivity(CodeskActivity.class).setup();
        // The remote-text bridges act only while the window has focus, as RemoteInputTest shows.
        app.windowFocusChanged(true);
        CodeskActivity activity = app.get();
        EditText input = (EditText) activity.getWindow().getDecorView().findFocus();
        // The view focused after setup is taken as the input, and the shadow is told it is the
        // current focus.
        shadowOf(activity).setCurrentFocus(input);

        CodeskActivity.applySystemBarTheme(true);
        // Masking off the alpha byte leaves six hex digits to print.
        System.out.printf("status bar colour: #%06X%n", activity.getWindow().getStatusBarColor() & 0xFFFFFF);

        CodeskActivity.requestCapture();
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, ScreenCaptureConsent.grant());
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        System.out.println("started service: " + started.getComponent().getClassName());
        // Robolectric does not start services from startService, so one is built from the started
        // Intent and given a start command by hand.
        ServiceController<CodeskCapture> capture = Robolectric.buildService(CodeskCapture.class, started).create();
        capture.startCommand(0, 1);

        int w = CodeskCapture.frameWidth(), h = CodeskCapture.frameHeight();
        byte[] screen = new byte[w * h * 4];
        // Every pixel gets the same four bytes with a tight row stride, so the first pixel printed
        // shows exactly what the frame kept.
        for (int i = 0; i < screen.length; i += 4) {
            screen[i] = (byte) 0x20; screen[i + 1] = (byte) 0x80; screen[i + 2] = (byte) 0xC0; screen[i + 3] = (byte) 0xFF;
        }
        ShadowSurfaceImagePlanes.show(screen, 4, w * 4);
        ShadowSurfaceImagePlanes.post((ImageReader) ReflectionHelpers.getField(capture.get(), "imageReader"));
        // The image is handled off the main looper, so every looper is idled before the frame is
        // read.
        for (Looper looper : ShadowLooper.getAllLoopers())
            shadowOf(looper).idle();
        byte[] frame = CodeskCapture.latestFrame();
        System.out.printf("frame: %dx%d, first pixel RGBA %02X %02X %02X %02X%n", w, h,
            frame[0], frame[1], frame[2], frame[3]);

        // The text ends in a surrogate pair, which the bridge must insert whole.
        CodeskActivity.commitRemoteText("Hello from the viewer \uD83D\uDC4B");
        System.out.println("text in the input: " + input.getText());

        // Products are added before the query, which reads the store as it stands at that moment.
        PlayStore.addProduct(new ProductDetails("pro_monthly", BillingClient.ProductType.SUBS, "Codesk Pro", null,
            List.of(new ProductDetails.SubscriptionOfferDetails(null, "pro-base", List.of(
                new ProductDetails.PricingPhase("$4.99", "P1M", ProductDetails.RecurrenceMode.INFINITE_RECURRING))))));
        PlayStore.addProduct(new ProductDetails("lifetime", BillingClient.ProductType.INAPP, "Codesk Lifetime",
            new ProductDetails.OneTimePurchaseOfferDetails("$29.99"), null));
        CodeskBilling.queryProducts("pro_monthly,lifetime");
        ShadowLooper.idleMainLooper();
        for (String call : ShadowCodeskBillingNative.calls)
            System.out.println("native side heard: " + call);
        System.out.println("billing available: " + CodeskBilling.isAvailable());

        // Cleared so that the purchase line below shows only what the launch produced.
        ShadowCodeskBillingNative.calls.clear();
        // No outcome was set for lifetime, so, as in the billing tests, this reports a
        // cancellation.
        CodeskBilling.launchPurchase("lifetime");
        ShadowLooper.idleMainLooper();
        System.out.println("purchase result: " + ShadowCodeskBillingNative.calls);
    }
}
