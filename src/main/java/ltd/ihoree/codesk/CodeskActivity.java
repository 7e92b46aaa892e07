package ltd.ihoree.codesk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import org.qtproject.qt.android.bindings.QtActivity;

/**
 * The app's Qt activity.
 *
 * Also exposes static helpers that the native side calls via JNI to:
 *   • request an Android MediaProjection capture,
 *   • drive the live screen capture service lifecycle,
 *   • style the system bars and inject remote text input.
 */
public class CodeskActivity extends QtActivity
{
    private static final String TAG = "CodeskActivity";
    private static final int REQ_MEDIA_PROJECTION = 10001;
    private static final int REQ_POST_NOTIFICATIONS = 10002;

    private static CodeskActivity sInstance;
    private static volatile Context sAppContext;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        sInstance = this;
        // Only the first value is kept. The application context is process-wide, so it stays valid
        // after any activity is destroyed.
        if (sAppContext == null)
            sAppContext = getApplicationContext();
        // Start with the light bars until the native side applies its theme.
        applySystemBarTheme(false);
    }

    @Override
    public void onDestroy()
    {
        // Clear the static only if it still points at this instance, so a newer activity created
        // before this one is destroyed stays reachable.
        if (sInstance == this)
            sInstance = null;
        super.onDestroy();
    }

    // ---------------------------------------------------------------- JNI bridges

    /** Ask the user for screen capture permission. */
    public static void requestCapture()
    {
        // Read the static once, so the null check and the lambda use the same instance.
        final CodeskActivity a = sInstance;
        if (a == null) {
            Log.w(TAG, "no activity for capture request");
            return;
        }
        a.runOnUiThread(() -> {
            MediaProjectionManager mpm = (MediaProjectionManager)
                a.getSystemService(MEDIA_PROJECTION_SERVICE);
            Intent intent;
            // From API 34 the config limits capture to the default display.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                intent = mpm.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay());
            else
                intent = mpm.createScreenCaptureIntent();
            a.startActivityForResult(intent, REQ_MEDIA_PROJECTION);
        });
    }

    /** Stop the live capture service. */
    public static void stopCapture()
    {
        final CodeskActivity a = sInstance;
        if (a == null) return;
        CodeskCapture.stop(a);
    }

    /** The application context (survives any Activity). */
    static Context appContext()
    {
        // Returns null when no activity has been created yet, and callers must handle that.
        if (sAppContext != null)
            return sAppContext;
        CodeskActivity a = sInstance;
        return a != null ? a.getApplicationContext() : null;
    }

    /** The live Activity, or null if it has been destroyed. */
    static Activity currentActivity()
    {
        return sInstance;
    }

    /**
     * Style the status and navigation bars for the active Qt theme. Navigation bar contrast
     * enforcement is disabled before the icon appearance is applied, all on the UI thread.
     */
    public static void applySystemBarTheme(boolean dark)
    {
        final CodeskActivity a = sInstance;
        if (a == null) return;
        a.runOnUiThread(() -> {
            Window w = a.getWindow();
            if (w == null) return;

            int color = Color.parseColor(dark ? "#0F1720" : "#F5F7F4");
            w.setStatusBarColor(color);
            w.setNavigationBarColor(color);

            // Stops the system from drawing its own contrast scrim, so the navigation bar shows
            // exactly the chosen color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                w.setNavigationBarContrastEnforced(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController controller = w.getInsetsController();
                if (controller != null) {
                    // Light-bar flags give dark icons for the light background. The mask limits
                    // the change to these two bits, so other appearance flags stay as they are.
                    int appearance = dark ? 0 :
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
                    int mask = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
                    controller.setSystemBarsAppearance(appearance, mask);
                }
            } else {
                // Read-modify-write keeps every other visibility flag the decor view already has.
                int flags = w.getDecorView().getSystemUiVisibility();
                int lightBars = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                if (dark)
                    flags &= ~lightBars;
                else
                    flags |= lightBars;
                w.getDecorView().setSystemUiVisibility(flags);
            }
        });
    }

    // ---------------------------------------------------------------- remote input bridge

    /** Commit Unicode text received from the viewer into the app's current Qt text input. */
    static boolean commitRemoteText(String text)
    {
        final CodeskActivity a = sInstance;
        if (a == null || text == null || text.isEmpty()) return false;
        // Without window focus the text is not applied, and false tells the caller so.
        if (!a.hasWindowFocus()) return false;

        InputConnection ic = currentInputConnection(a);
        return ic != null && ic.commitText(text, 1);
    }

    /**
     * Apply one backspace: send the DEL down/up key events, falling back to surrounding-text
     * deletion when neither event is accepted.
     */
    static boolean deleteRemoteText()
    {
        final CodeskActivity a = sInstance;
        if (a == null || !a.hasWindowFocus()) return false;

        InputConnection ic = currentInputConnection(a);
        if (ic == null) return false;

        boolean down = ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        boolean up = ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        // Either event being accepted counts as done, so the surrounding-text fallback never
        // deletes a second character.
        if (down || up) return true;

        // Deletes one character before the cursor. The code-point form removes a whole surrogate
        // pair, and the UTF-16 form is tried only when that returns false.
        return ic.deleteSurroundingTextInCodePoints(1, 0)
            || ic.deleteSurroundingText(1, 0);
    }

    /** Apply one Enter key event to the current Qt text input. */
    static boolean enterRemoteText()
    {
        final CodeskActivity a = sInstance;
        if (a == null || !a.hasWindowFocus()) return false;

        InputConnection ic = currentInputConnection(a);
        if (ic == null) return false;

        boolean down = ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        boolean up = ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        return down || up;
    }

    /** Apply a non-Unicode Android key event to the current Qt text input. */
    static boolean sendRemoteKey(int keyCode, int metaState, boolean down)
    {
        final CodeskActivity a = sInstance;
        if (a == null || !a.hasWindowFocus()) return false;

        InputConnection ic = currentInputConnection(a);
        if (ic == null) return false;

        // The arguments are downTime and eventTime 0, the action, the code, repeat 0 and the
        // caller's modifier metaState. Each call sends only one half of a press.
        return ic.sendKeyEvent(new KeyEvent(
            0,
            0,
            down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP,
            keyCode,
            0,
            metaState));
    }

    private static InputConnection currentInputConnection(CodeskActivity activity)
    {
        View focused = activity.getCurrentFocus();
        if (focused == null || !focused.onCheckIsTextEditor()) return null;
        try {
            // A fresh EditorInfo is passed for the view to fill and is then dropped. Any exception
            // from the view is logged and treated as having no input target.
            return focused.onCreateInputConnection(new EditorInfo());
        } catch (Exception e) {
            Log.w(TAG, "Unable to access focused Qt input connection: " + e.getMessage());
            return null;
        }
    }

    // ---------------------------------------------------------------- result handling

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the capture request is handled here. Every other result goes to QtActivity.
        if (requestCode == REQ_MEDIA_PROJECTION) {
            if (resultCode == RESULT_OK && data != null) {
                Log.i(TAG, "MediaProjection granted — starting capture service");
                // The permission prompt is asynchronous, and the capture start does not wait for
                // its answer.
                ensureNotificationPermission();
                CodeskCapture.start(this, resultCode, data);
            } else {
                Log.w(TAG, "MediaProjection denied");
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** On Android 13+, request POST_NOTIFICATIONS when it has not been granted yet. */
    private void ensureNotificationPermission()
    {
        // Before API 33 there is no runtime notification permission to ask for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
            return;
        requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, REQ_POST_NOTIFICATIONS);
    }
}
