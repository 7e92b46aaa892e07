/*
 * Tests the capture service by going through the app's real path into it: consent request, granted
 * answer, then the service built from the Intent the activity started. The qualifiers give a
 * 360x800 dp display at xxhdpi, which is 1080x2400 pixels, and the service caps this at 720x1600.
 * Frames are fed through the image-planes shadow: show sets the bytes and strides the next image
 * will expose, and post hands an image to the service's ImageReader. Idling every looper then lets
 * the service handle that image. The private fields imageReader and captureThread are read by
 * reflection, and @After destroys any service still alive.
 */
package ltd.ihoree.codesk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.media.ImageReader;
import android.os.Looper;
import android.view.Display;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The default display is 1080x2400 pixels. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
public class CodeskCaptureTest
{
    private ActivityController<CodeskActivity> app;
    private ServiceController<CodeskCapture> capture;

    /** Runs the app's path: capture request, granted consent, the service started from its intent. */
    private CodeskCapture startCapture()
    {
        app = Robolectric.buildActivity(CodeskActivity.class).setup();
        CodeskActivity activity = app.get();
        CodeskActivity.requestCapture();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
            Activity.RESULT_OK, ScreenCaptureConsent.grant());
        capture = Robolectric.buildService(CodeskCapture.class,
            shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        return capture.get();
    }

    @After
    public void stopService()
    {
        // Tests that destroy the service themselves set capture to null so it isn't destroyed
        // twice.
        if (capture != null)
            capture.destroy();
    }

    private static void idleAllLoopers()
    {
        // Image callbacks and display changes can be handled on loopers other than the main one,
        // so every looper is idled.
        for (Looper looper : ShadowLooper.getAllLoopers())
            shadowOf(looper).idle();
    }

    private ImageReader reader()
    {
        return ReflectionHelpers.getField(capture.get(), "imageReader");
    }

    /** The ids of the virtual displays. */
    private static List<Integer> virtualDisplays(Context context)
    {
        List<Integer> ids = new ArrayList<>();
        // Every display except the default one is a virtual display, so this counts the virtual
        // displays the service holds.
        for (Display d : context.getSystemService(DisplayManager.class).getDisplays())
            if (d.getDisplayId() != Display.DEFAULT_DISPLAY)
                ids.add(d.getDisplayId());
        return ids;
    }

    /** Lays the packed RGBA pixels out with the given strides, filling the gaps with junk. */
    private static byte[] layOut(byte[] packed, int w, int h, int pixelStride, int rowStride)
    {
        // Example: with w=2, pixelStride 4 and rowStride 72, pixel (1,0) lands at byte 4 and row 1
        // starts at byte 72. Bytes 8 to 71 keep 0x55 as junk the service must skip.
        byte[] screen = new byte[rowStride * h];
        Arrays.fill(screen, (byte) 0x55);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                System.arraycopy(packed, (y * w + x) * 4, screen, y * rowStride + x * pixelStride, 4);
        return screen;
    }

    private static byte[] pixels(int w, int h)
    {
        byte[] packed = new byte[w * h * 4];
        for (int i = 0; i < packed.length; i++)
            packed[i] = (byte) (i * 31 + i / 4093);
        return packed;
    }

    @Test
    public void captureRunsInTheForegroundAtTheCappedSize()
    {
        CodeskCapture service = startCapture();
        assertEquals(4711, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, service.getForegroundServiceType());
        assertTrue(CodeskCapture.isRunning());
        // 1080x2400 scaled by 2/3 gives 720x1600.
        assertEquals(720, CodeskCapture.frameWidth());
        assertEquals(1600, CodeskCapture.frameHeight());
        assertEquals(1, virtualDisplays(service).size());
    }

    @Test
    public void sizeUnderTheCapIsKeptAndSidesAreEven()
    {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRealWidth(601);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRealHeight(1000);
        startCapture();
        // 601x1000 is under the cap, so it is kept, except that the odd width 601 becomes 602.
        assertEquals(602, CodeskCapture.frameWidth());
        assertEquals(1000, CodeskCapture.frameHeight());
    }

    @Test
    public void startsWithoutConsentStopAndARepeatedStartReplacesTheCapture()
    {
        CodeskCapture service = startCapture();
        List<Integer> first = virtualDisplays(service);
        // A second start with the same consent replaces the capture: there is still exactly one
        // virtual display, but with a new id, and the service keeps running.
        capture.startCommand(0, 2);
        List<Integer> second = virtualDisplays(service);
        assertEquals(1, second.size());
        assertNotEquals(first, second);
        assertTrue(CodeskCapture.isRunning());
        assertFalse(shadowOf(service).isStoppedBySelf());

        CodeskCapture noData = Robolectric.buildService(CodeskCapture.class).create().get();
        // Without consent data the service answers START_NOT_STICKY and stops itself. It still
        // posts its foreground notification 4711 first.
        assertEquals(Service.START_NOT_STICKY, noData.onStartCommand(new Intent(noData, CodeskCapture.class), 0, 1));
        assertTrue(shadowOf(noData).isStoppedBySelf());
        assertEquals(4711, shadowOf(noData).getLastForegroundNotificationId());

        CodeskCapture restarted = Robolectric.buildService(CodeskCapture.class).create().get();
        // A null Intent is handled the same way.
        assertEquals(Service.START_NOT_STICKY, restarted.onStartCommand(null, 0, 1));
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    @Test
    public void eachImageBecomesTheLatestPackedFrame()
    {
        startCapture();
        // No frame exists until the first image arrives.
        assertNull(CodeskCapture.latestFrame());
        int w = CodeskCapture.frameWidth(), h = CodeskCapture.frameHeight();
        byte[] packed = pixels(w, h);
        // Each row is padded by 64 junk bytes, so the frame only matches if the service drops the
        // row padding.
        ShadowSurfaceImagePlanes.show(layOut(packed, w, h, 4, w * 4 + 64), 4, w * 4 + 64);
        ShadowSurfaceImagePlanes.post(reader());
        idleAllLoopers();

        byte[] frame = CodeskCapture.latestFrame();
        assertArrayEquals(packed, frame);
        frame[0]++;
        // Changing the returned array leaves the next latestFrame unchanged, so each call hands
        // out its own copy.
        assertArrayEquals(packed, CodeskCapture.latestFrame());
    }

    @Test
    public void aWidePixelStrideKeepsTheFirstFourBytesOfEachPixel()
    {
        startCapture();
        int w = CodeskCapture.frameWidth(), h = CodeskCapture.frameHeight();
        byte[] packed = pixels(w, h);
        // Each pixel takes 8 bytes, and only the first four of them, which hold the real RGBA, may
        // end up in the frame.
        ShadowSurfaceImagePlanes.show(layOut(packed, w, h, 8, w * 8 + 32), 8, w * 8 + 32);
        ShadowSurfaceImagePlanes.post(reader());
        idleAllLoopers();
        assertArrayEquals(packed, CodeskCapture.latestFrame());
    }

    @Test
    public void rotationRebuildsAtTheNewSizeOnlyWhenTheSizeChanged()
    {
        startCapture();
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setRealWidth(2400);
        display.setRealHeight(1080);
        idleAllLoopers();
        assertEquals(1600, CodeskCapture.frameWidth());
        // Swapping the real size to 2400x1080 gives 1600x720 after the 2/3 cap, and the reader is
        // rebuilt at the new width.
        assertEquals(720, CodeskCapture.frameHeight());
        assertEquals(1600, reader().getWidth());

        ImageReader rotated = reader();
        display.setDensityDpi(320);
        idleAllLoopers();
        // A density change leaves the pixel size alone, so the same reader object is kept.
        assertSame(rotated, reader());
    }

    @Test
    public void stopCaptureEndsTheServiceAndItsFrame()
    {
        startCapture();
        // An all-zero frame is enough here, since the test only checks that it is gone after the
        // stop.
        ShadowSurfaceImagePlanes.show(new byte[720 * 1600 * 4], 4, 720 * 4);
        ShadowSurfaceImagePlanes.post(reader());
        idleAllLoopers();

        CodeskActivity.stopCapture();
        Intent stopped = shadowOf(app.get().getApplication()).getNextStoppedService();
        assertEquals(CodeskCapture.class.getName(), stopped.getComponent().getClassName());
        // stopCapture only asks for a stop, and Robolectric does not destroy the service itself,
        // so the test does it. capture is nulled so @After skips it.
        capture.destroy();
        capture = null;
        assertFalse(CodeskCapture.isRunning());
        assertNull(CodeskCapture.latestFrame());
    }

    @Test
    public void stopWhileAFrameIsCopiedLeavesNoFrame() throws Exception
    {
        startCapture();
        CountDownLatch copying = new CountDownLatch(1);
        ShadowSurfaceImagePlanes.show(new byte[720 * 1600 * 4], 4, 720 * 4);
        // The hook signals that a copy has begun, then holds it for 300 ms so the service can be
        // destroyed while the copy is still running.
        ShadowSurfaceImagePlanes.onRead = () -> {
            copying.countDown();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        };
        // Read before destroy so the test can still join the capture thread afterwards.
        Thread thread = ReflectionHelpers.getField(capture.get(), "captureThread");
        ShadowSurfaceImagePlanes.post(reader());
        try {
            assertTrue(copying.await(5, TimeUnit.SECONDS));
            capture.destroy();
            capture = null;
            // Waits for the interrupted copy to end, so the assertion sees its final effect.
            thread.join(5000);
        } finally {
            // The hook is static, so it is reset here or later tests would also block on each
            // read.
            ShadowSurfaceImagePlanes.onRead = () -> {};
        }
        // A copy that finishes after destroy must not publish a frame.
        assertNull(CodeskCapture.latestFrame());
    }

    @Test
    public void projectionStoppedBySystemStopsTheService() throws Exception
    {
        CodeskCapture service = startCapture();
        // Calls onStop on the callback the projection registered, as the system would, and the
        // service responds by stopping itself.
        ScreenCaptureConsent.systemStop();
        idleAllLoopers();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
