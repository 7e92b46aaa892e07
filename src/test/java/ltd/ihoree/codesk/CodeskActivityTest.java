/*
 * Drives the activity under Robolectric and checks three of its static bridges: system bar
 * theming, the screen-capture consent request, and the handling of the consent answer. The field
 * initialisers build a fresh activity for each test and take it through setup. The static calls
 * act on that live activity, so they need it to be resumed. Consent answers are fed back through
 * the activity shadow with the exact Intent the activity started, then the started service and any
 * permission request are read off the application and activity shadows.
 */
package ltd.ihoree.codesk;

import static android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
import static android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
import static android.view.WindowInsetsController.APPEARANCE_LOW_PROFILE_BARS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.view.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CodeskActivityTest
{
    /**
     * Mask of just the two light-appearance flags. Tests AND the appearance with it so that other
     * flags, such as low-profile, don't change the result.
     */
    private static final int LIGHT_BARS = APPEARANCE_LIGHT_STATUS_BARS | APPEARANCE_LIGHT_NAVIGATION_BARS;

    private final ActivityController<CodeskActivity> app = Robolectric.buildActivity(CodeskActivity.class).setup();
    private final CodeskActivity activity = app.get();

    /**
     * Returns the consent Intent the activity started for result, which receiveResult needs to
     * match an answer to its request. Reading it consumes it from the shadow, so every answer
     * needs its own requestCapture.
     */
    private Intent requestConsent()
    {
        CodeskActivity.requestCapture();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void appStartGivesLightBars()
    {
        Window w = activity.getWindow();
        assertEquals(Color.parseColor("#F5F7F4"), w.getStatusBarColor());
        assertEquals(Color.parseColor("#F5F7F4"), w.getNavigationBarColor());
        assertEquals(LIGHT_BARS, w.getInsetsController().getSystemBarsAppearance() & LIGHT_BARS);
    }

    @Test
    public void darkThemeClearsOnlyTheLightBarFlagsAndLightThemeRestoresThem()
    {
        Window w = activity.getWindow();
        // Low-profile is set first so the test can show that the dark theme clears only the light
        // flags. Afterwards the appearance is exactly LOW_PROFILE, and the light theme gives back
        // LIGHT_BARS | LOW_PROFILE.
        w.getInsetsController().setSystemBarsAppearance(APPEARANCE_LOW_PROFILE_BARS, APPEARANCE_LOW_PROFILE_BARS);

        CodeskActivity.applySystemBarTheme(true);
        assertEquals(Color.parseColor("#0F1720"), w.getStatusBarColor());
        assertEquals(Color.parseColor("#0F1720"), w.getNavigationBarColor());
        assertEquals(APPEARANCE_LOW_PROFILE_BARS, w.getInsetsController().getSystemBarsAppearance());
        assertFalse(w.isNavigationBarContrastEnforced());

        CodeskActivity.applySystemBarTheme(false);
        assertEquals(Color.parseColor("#F5F7F4"), w.getStatusBarColor());
        assertEquals(LIGHT_BARS | APPEARANCE_LOW_PROFILE_BARS, w.getInsetsController().getSystemBarsAppearance());
    }

    @Test
    public void captureRequestStartsTheDefaultDisplayConsentForResult()
    {
        CodeskActivity.requestCapture();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // 10001 is the request code the activity listens for. A result under any other code, such
        // as 7 below, starts nothing.
        assertEquals(10001, request.requestCode);
        assertEquals(MediaProjectionConfig.createConfigForDefaultDisplay(),
            request.intent.getParcelableExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION_CONFIG));
    }

    @Test
    public void grantedConsentStartsCaptureAndAsksForNotifications()
    {
        Intent data = ScreenCaptureConsent.grant();
        shadowOf(activity).receiveResult(requestConsent(), Activity.RESULT_OK, data);

        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(CodeskCapture.class.getName(), started.getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, started.getIntExtra("resultCode", 0));
        // assertSame checks that the activity hands the very Intent it received to the service,
        // under "data", with the result code under "resultCode".
        assertSame(data, started.getParcelableExtra("data"));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Notifications were never granted in this test, so the activity asks for them with
        // request code 10002.
        assertEquals(10002, asked.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
    }

    @Test
    public void consentAnswersThatStartNothingOrAskNothing()
    {
        // Notifications already allowed: capture starts, nothing is asked.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(activity).receiveResult(requestConsent(), Activity.RESULT_OK, ScreenCaptureConsent.grant());
        assertEquals(CodeskCapture.class.getName(),
            shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Denied, or a result for another request: nothing starts.
        shadowOf(activity).receiveResult(requestConsent(), Activity.RESULT_CANCELED, null);
        // A RESULT_OK under request code 7 must also start nothing. The earlier start was already
        // consumed at the first check, so this null covers both the cancelled answer and the
        // foreign request code.
        shadowOf(activity).callOnActivityResult(7, Activity.RESULT_OK, ScreenCaptureConsent.grant());
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());

        // With no activity the request only logs.
        app.pause().stop().destroy();
        CodeskActivity.requestCapture();
        // Queried on the destroyed activity's shadow: null shows no consent screen was launched.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
