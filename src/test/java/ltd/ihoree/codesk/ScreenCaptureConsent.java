// Stands for the system's screen-capture consent, which Robolectric has no dialog or service for.
// grant() is the data Intent of a RESULT_OK answer: it holds, under
// MediaProjectionManager.EXTRA_MEDIA_PROJECTION, a Binder for a proxy of the hidden
// IMediaProjection, so that the real MediaProjectionManager.getMediaProjection returns a
// projection. systemStop() stops the projection as the system or the user would.
package ltd.ihoree.codesk;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.RemoteException;

import java.lang.reflect.Proxy;

final class ScreenCaptureConsent
{
    /** The callback of the last projection started, as the system holds it. */
    private static volatile IMediaProjectionCallback callback;

    private ScreenCaptureConsent()
    {
    }

    static Intent grant()
    {
        // A new Binder for each grant makes every answer a distinct projection.
        Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
            IMediaProjection.class.getClassLoader(), new Class<?>[] { IMediaProjection.class },
            (proxy, method, args) -> {
                switch (method.getName()) {
                    case "asBinder": return binder;
                    // The callback passed to start is kept so that systemStop can call onStop on
                    // it later.
                    case "start": callback = (IMediaProjectionCallback) args[0]; return null;
                    // The virtual display flags are passed back unchanged.
                    case "applyVirtualDisplayFlags": return args[0];
                    case "canProjectVideo": case "isValid": return true;
                    case "getTaskId": return -1;
                    default:
                        Class<?> type = method.getReturnType();
                        // Any other method returns the default for its return type (false, 0 or
                        // null), so unlisted calls neither throw nor need a case.
                        return type == boolean.class ? Boolean.FALSE : type == int.class ? (Object) 0 : null;
                }
            });
        // Attaching the proxy lets IMediaProjection.Stub.asInterface on this binder return it
        // in-process rather than building a remote proxy.
        binder.attachInterface(projection, IMediaProjection.Stub.DESCRIPTOR);
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
    }

    static void systemStop() throws RemoteException
    {
        callback.onStop();
    }
}
