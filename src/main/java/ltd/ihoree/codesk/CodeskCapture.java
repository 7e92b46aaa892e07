package ltd.ihoree.codesk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.nio.ByteBuffer;

// ---------------------------------------------------------------------------
// CodeskCapture.java — MediaProjection foreground Service that captures the
// primary display continuously and exposes the latest frame as packed
// RGBA bytes (4 bytes per pixel).
//
// Pipeline:
//   1) The caller obtains the MediaProjection consent result
//      (resultCode, data Intent) and passes it to start().
//   2) start() launches this Service in the foreground with those extras.
//   3) onStartCommand() creates the projection, an ImageReader sized to
//      MAX_CAP_DIM on the long edge, a VirtualDisplay feeding it, and a
//      DisplayListener that rebuilds the pair when the default display's
//      size changes (e.g. rotation).
//   4) Each available Image is copied as packed RGBA into one of two
//      ping-pong scratch buffers and published under sLock.
//   5) latestFrame() returns a copy of the most recently published frame.
// ---------------------------------------------------------------------------

public class CodeskCapture extends Service {

    private static final String TAG = "CodeskCapture";

    // -------------------------------------------------------------------------
    // Constants
    // -------------------------------------------------------------------------
    private static final int NOTIF_ID = 4711;
    private static final String CHANNEL_ID = "codesk_capture";
    private static final int MAX_CAP_DIM = 1600;

    // -------------------------------------------------------------------------
    // Shared frame state — pullFrame publishes into these and the static
    // accessors read them. Synchronized via sLock so a reader sees a
    // consistent (size, bytes) snapshot.
    // -------------------------------------------------------------------------
    private static final Object sLock = new Object();
    private static boolean sRunning;
    private static int sWidth;
    private static int sHeight;
    private static byte[] sFrame;

    public static boolean isRunning() { synchronized (sLock) { return sRunning; } }
    public static int frameWidth()  { synchronized (sLock) { return sWidth;  } }
    public static int frameHeight() { synchronized (sLock) { return sHeight; } }
    /** The most recent packed-RGBA frame, or null when none is available. Clone-on-read
     *  — the caller owns the returned array. */
    public static byte[] latestFrame() {
        // The array is cloned because the published array is a scratch buffer that pullFrame
        // writes again two frames later.
        synchronized (sLock) { return sFrame == null ? null : sFrame.clone(); }
    }

    // -------------------------------------------------------------------------
    // Live capture state — projection, display, reader and listeners, kept
    // for the lifetime of the Service and rebuilt on display changes.
    // -------------------------------------------------------------------------
    private HandlerThread captureThread;
    private Handler      captureHandler;

    private MediaProjection projection;
    private VirtualDisplay  virtualDisplay;
    private ImageReader     imageReader;
    private DisplayManager.DisplayListener displayListener;
    private MediaProjection.Callback       projectionCb;

    // Ping-pong scratch buffers — pullFrame writes the newly acquired Image
    // into the current slot, then publishes width/height + bytes under sLock.
    // Reused across frames so we don't allocate per frame.
    private byte[] scratchA;
    private byte[] scratchB;
    private boolean useA = true;

    // -------------------------------------------------------------------------
    // Static API
    // -------------------------------------------------------------------------

    /** Kick off the Service. Pass the MediaProjection consent result the caller
     *  already has in hand. */
    public static void start(Context ctx, int resultCode, Intent projectionData) {
        Intent svc = new Intent(ctx, CodeskCapture.class);
        svc.putExtra("resultCode", resultCode);
        svc.putExtra("data", projectionData);
        ctx.startForegroundService(svc);
    }

    public static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, CodeskCapture.class));
    }

    // -------------------------------------------------------------------------
    // Service lifecycle
    // -------------------------------------------------------------------------
    @Override public void onCreate() {
        super.onCreate();
        captureThread = new HandlerThread("codesk-capture");
        captureThread.start();
        captureHandler = new Handler(captureThread.getLooper());
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before any early return so that a service started with startForegroundService
        // always enters the foreground. The projection is requested only after that.
        startForegroundCompat();

        // A null intent means the system restarted this START_STICKY service. The consent result
        // is gone, so capture cannot resume.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        int resultCode = intent.getIntExtra("resultCode", 0);
        Intent data = intent.getParcelableExtra("data");
        if (data == null) {
            Log.w(TAG, "no MediaProjection result — stopping");
            stopSelf();
            return START_NOT_STICKY;
        }

        // A repeated start replaces any capture already running instead of adding a second
        // projection.
        teardownCapture(); // idempotent

        MediaProjectionManager mpm = (MediaProjectionManager)
            getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        projection = mpm.getMediaProjection(resultCode, data);
        if (projection == null) {
            Log.w(TAG, "getMediaProjection returned null");
            stopSelf();
            return START_NOT_STICKY;
        }
        projectionCb = new MediaProjection.Callback() {
            @Override public void onStop() {
                Log.i(TAG, "MediaProjection stopped by system/user");
                stopSelf();
            }
        };
        projection.registerCallback(projectionCb, captureHandler);

        buildVirtualDisplay();

        DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        displayListener = new DisplayManager.DisplayListener() {
            @Override public void onDisplayChanged(int displayId) {
                // Only the default display's size drives a rebuild. Changes to other displays,
                // including our own virtual one, are ignored.
                if (displayId != Display.DEFAULT_DISPLAY) return;
                maybeRebuildForRotation();
            }
            @Override public void onDisplayAdded(int displayId)   {}
            @Override public void onDisplayRemoved(int displayId) {}
        };
        dm.registerDisplayListener(displayListener, captureHandler);

        return START_STICKY;
    }

    /** (Re)build the VirtualDisplay + ImageReader pair using the current DEFAULT
     *  display metrics. Safe to call on rotation; closes the old reader first. */
    private synchronized void buildVirtualDisplay() {
        if (projection == null) return;

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(dm);
        int w = dm.widthPixels;
        int h = dm.heightPixels;
        int density = dm.densityDpi;

        // Cap to MAX_CAP_DIM on the long edge, keeping both sides even.
        float scale = Math.min(1.0f, MAX_CAP_DIM / (float) Math.max(w, h));
        // Cap the long edge at MAX_CAP_DIM without ever upscaling, and round each side to an even
        // number. For example, 1080x2400 gives scale 1600/2400, so 720x1600. Math.max(2, …) keeps
        // a side from rounding to zero.
        int capW = Math.max(2, Math.round(w * scale / 2f) * 2);
        int capH = Math.max(2, Math.round(h * scale / 2f) * 2);

        if (imageReader != null) { imageReader.close(); imageReader = null; }
        // The listener runs on captureHandler. pullFrame, the rebuild and the teardown hold this
        // service's monitor, so a start or stop on the main thread never overlaps a frame copy.
        imageReader = ImageReader.newInstance(capW, capH, PixelFormat.RGBA_8888, 2);
        imageReader.setOnImageAvailableListener(this::pullFrame, captureHandler);

        if (virtualDisplay != null) {
            // Reuse the existing VirtualDisplay: resize it and point it at the
            // new reader's surface.
            virtualDisplay.resize(capW, capH, density);
            virtualDisplay.setSurface(imageReader.getSurface());
        } else {
            virtualDisplay = projection.createVirtualDisplay(
                "codesk", capW, capH, density,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                imageReader.getSurface(), null, null);
        }

        synchronized (sLock) {
            // sPhysW and sPhysH record the unscaled size, which is what maybeRebuildForRotation
            // compares against.
            sWidth = capW; sHeight = capH; sPhysW = w; sPhysH = h; sRunning = true;
            // The scratch buffers are dropped so the next pullFrame allocates them at the new
            // dimensions, and the old frame with them so its bytes never pair with the new size.
            scratchA = null; scratchB = null; sFrame = null; // re-size on first pull at the new dims
        }
        Log.i(TAG, "capture (re)built cap=" + capW + "x" + capH
            + " phys=" + w + "x" + h);
    }

    /** Rebuild on rotation: only refire if the physical metrics actually
     *  changed (DisplayListener is chatty). */
    private void maybeRebuildForRotation() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(dm);
        int curW, curH;
        synchronized (sLock) { curW = sPhysW; curH = sPhysH; }
        // Nothing is rebuilt unless the physical size actually changed.
        if (dm.widthPixels == curW && dm.heightPixels == curH) return;
        Log.i(TAG, "display changed " + curW + "x" + curH
            + " → " + dm.widthPixels + "x" + dm.heightPixels + " — rebuilding");
        buildVirtualDisplay();
    }

    /** Tear down listener + VD + ImageReader + projection. Idempotent — safe to
     *  call from onDestroy even if we never built anything. */
    private synchronized void teardownCapture() {
        if (displayListener != null) {
            DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            if (dm != null) dm.unregisterDisplayListener(displayListener);
            displayListener = null;
        }
        if (virtualDisplay != null) { virtualDisplay.release(); virtualDisplay = null; }
        if (imageReader    != null) { imageReader.close();      imageReader    = null; }
        if (projection     != null) {
            if (projectionCb != null) {
                // The callback is unregistered before stop(), so a teardown during a restart does
                // not fire onStop and stopSelf the service.
                projection.unregisterCallback(projectionCb);
                projectionCb = null;
            }
            projection.stop();
            projection = null;
        }
        synchronized (sLock) { sRunning = false; }
    }

    // Physical display size at the last build, so maybeRebuildForRotation can diff cheaply.
    private static int sPhysW, sPhysH;

    /** Per-frame pull. Copies the newest Image into a scratch byte[] as packed
     *  RGBA and publishes it under sLock so latestFrame() sees a consistent
     *  (size, bytes) tuple. */
    private synchronized void pullFrame(ImageReader reader) {
        Image img = null;
        try {
            img = reader.acquireLatestImage();
            if (img == null) return;
            Image.Plane plane = img.getPlanes()[0];
            ByteBuffer buf = plane.getBuffer();
            int frameW = img.getWidth();
            int frameH = img.getHeight();
            int pixStride = plane.getPixelStride();
            // rowPad is the number of bytes the reader appends after each row's pixels. For
            // example, frameW 720 with pixStride 4 and rowStride 2944 gives rowPad 64.
            int rowPad    = plane.getRowStride() - pixStride * frameW;

            // The destination is always packed at 4 bytes per pixel. For example, 720x1600 needs
            // 4,608,000 bytes.
            int needed = frameW * frameH * 4;
            byte[] dst;
            // Buffers alternate between frames. A buffer is only rewritten after the other one has
            // been published, so the array held in sFrame is never being filled.
            if (useA) {
                if (scratchA == null || scratchA.length != needed) scratchA = new byte[needed];
                dst = scratchA;
            } else {
                if (scratchB == null || scratchB.length != needed) scratchB = new byte[needed];
                dst = scratchB;
            }
            useA = !useA;

            if (pixStride == 4) {
                // Tightly packed pixels: copy each row at once, skipping row padding.
                int rowBytes = frameW * 4;
                for (int y = 0; y < frameH; y++) {
                    buf.get(dst, y * rowBytes, rowBytes);
                    // The last row's padding is not skipped, since the buffer may end right after
                    // that row's pixels.
                    if (rowPad > 0 && y < frameH - 1) buf.position(buf.position() + rowPad);
                }
            } else {
                // Copy the first 4 bytes of each pixel and skip any extra stride.
                int dp = 0;
                for (int y = 0; y < frameH; y++) {
                    for (int x = 0; x < frameW; x++) {
                        dst[dp++] = buf.get();
                        dst[dp++] = buf.get();
                        dst[dp++] = buf.get();
                        dst[dp++] = buf.get();
                        // With a stride wider than 4, only the first 4 bytes of each pixel are
                        // kept.
                        if (pixStride > 4) buf.position(buf.position() + pixStride - 4);
                    }
                    if (rowPad > 0 && y < frameH - 1) buf.position(buf.position() + rowPad);
                }
            }
            // Size and bytes are published together under sLock so readers see a matching pair.
            synchronized (sLock) { sFrame = dst; sWidth = frameW; sHeight = frameH; }
        } catch (Exception e) {
            // Errors are logged rather than thrown so one bad frame doesn't stop later frames.
            Log.w(TAG, "pullFrame: " + e.getMessage());
        } finally {
            // Closing the image returns its slot to the reader. The reader holds only 2 images, so
            // a leaked one would soon block acquireLatestImage.
            if (img != null) img.close();
        }
    }

    // -------------------------------------------------------------------------
    // Foreground notification — channel + builder. Required by Android 8+.
    // -------------------------------------------------------------------------
    private void startForegroundCompat() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel(
            CHANNEL_ID, "Codesk screen capture", NotificationManager.IMPORTANCE_LOW));
        Notification n = new Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Codesk")
            .setContentText("Screen is being shared")
            .setSmallIcon(android.R.drawable.ic_menu_view)
            .build();
        // FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION and this startForeground overload exist only
        // from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, n,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIF_ID, n);
        }
    }

    // -------------------------------------------------------------------------
    // Teardown
    // -------------------------------------------------------------------------
    @Override public void onDestroy() {
        teardownCapture();
        // The frame is dropped so latestFrame() returns null once the service is gone.
        synchronized (sLock) { sFrame = null; scratchA = null; scratchB = null; }
        if (captureThread != null) {
            // quitSafely lets any pullFrame already queued on the capture thread run before the
            // looper exits.
            captureThread.quitSafely();
            captureThread = null;
            captureHandler = null;
        }
        Log.i(TAG, "capture stopped");
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
