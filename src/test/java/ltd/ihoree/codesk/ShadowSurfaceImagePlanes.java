// Stands for the screen's content. Robolectric's virtual display renders nothing and the images of
// its ImageReader have no planes: this shadow of ImageReader$SurfaceImage gives each image one
// plane over the bytes that the caller set with show(). post() sends an image to a reader's
// surface (lockCanvas, unlockCanvasAndPost), which then reaches the reader's listener.
// Registered for every run in robolectric.properties (shadows=).
package ltd.ihoree.codesk;

import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;

/**
 * Gives the reader's listener the pixels a test chose: show() sets the bytes and strides, post()
 * pushes a frame, and each getPlanes() runs onRead and then builds one plane from the values set
 * at that moment, shared through static volatile fields.
 */
@Implements(className = "android.media.ImageReader$SurfaceImage")
public class ShadowSurfaceImagePlanes extends ShadowImageReader.ShadowSurfaceImage
{
    /**
     * Empty until show(): an earlier image gets a zero-length buffer and rowStride 0.
     */
    private static volatile byte[] screen = new byte[0];
    private static volatile int pixelStride = 4;
    private static volatile int rowStride;
    /** Runs on the reading thread each time an image's planes are read. */
    public static volatile Runnable onRead = () -> {};

    /** The bytes every later image holds, laid out with these strides. */
    public static void show(byte[] bytes, int pixelStride, int rowStride)
    {
        // The array is kept, not copied, so later writes to it change what images read.
        ShadowSurfaceImagePlanes.screen = bytes;
        ShadowSurfaceImagePlanes.pixelStride = pixelStride;
        ShadowSurfaceImagePlanes.rowStride = rowStride;
    }

    /** Posts one image to the reader's surface. */
    public static void post(ImageReader reader)
    {
        Surface surface = reader.getSurface();
        // Locking first is required; posting the locked canvas queues one frame for the reader.
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
    }

    @Implementation
    protected Image.Plane[] getPlanes()
    {
        // Runs before the fields are read, so a show() inside onRead decides this very image.
        onRead.run();
        // A new buffer at position 0 each call, over the same array.
        ByteBuffer buffer = ByteBuffer.wrap(screen);
        int pixel = pixelStride;
        int row = rowStride;
        return new Image.Plane[] { new Image.Plane() {
            @Override public int getRowStride() { return row; }
            @Override public int getPixelStride() { return pixel; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        } };
    }
}
