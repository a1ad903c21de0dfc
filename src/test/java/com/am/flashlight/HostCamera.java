package com.am.flashlight;

import android.content.Context;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's camera: a back camera with a flash, added to Robolectric's CameraManager, the host
 * fix for createCaptureSession, which a device runs on the calling thread's looper when handed a
 * null handler, and the torch, which follows the session's repeating request as on a device.
 */
public final class HostCamera {

    private HostCamera() {
    }

    public static void add(Context context) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder()
                        .addOutputSize(new Size(1920, 1080))
                        .addOutputSize(new Size(320, 240))
                        .build());
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE))
                .addCamera("0", characteristics);
    }

    /** Register with @Config(shadows = HostCamera.NullHandlerFix.class). */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class NullHandlerFix extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs,
                CameraCaptureSession.StateCallback callback, Handler handler)
                throws android.hardware.camera2.CameraAccessException {
            super.createCaptureSession(outputs, callback,
                    handler == null ? new Handler(Looper.myLooper()) : handler);
        }
    }

    /** Register with @Config(shadows = HostCamera.Torch.class); mode is the torch's flash mode. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class Torch extends ShadowCameraCaptureSessionImpl {
        public static volatile Integer mode;

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request,
                CameraCaptureSession.CaptureCallback listener, Handler handler)
                throws android.hardware.camera2.CameraAccessException {
            mode = request.get(CaptureRequest.FLASH_MODE);
            return super.setRepeatingRequest(request, listener, handler);
        }
    }
}
