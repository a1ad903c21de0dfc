/*
 * Drives the camera flash as a steady torch, an SOS blinker or a strobe, through static methods
 * that share static camera state. On API levels above M, onCreate opens the first camera with
 * camera2; the device callback builds a preview request aimed at a small offscreen SurfaceTexture,
 * and the session callback stores the session and starts a repeating request. The flash methods
 * then switch FLASH_MODE by replacing that repeating request, so they need that session first. On
 * M and below, the legacy Camera API is opened per operation and released by turnOffFlash. SOS and
 * strobe run on a worker thread that stops when its volatile flag changes; unbinding or destroying
 * the service clears the flags, turns the flash off and interrupts the worker.
 */
package com.am.flashlight.Services;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

public class FlashlightService extends Service {

    /**
     * Set to 1 once a torch request succeeds and reset to 0 by turnOffFlash; it is static, so
     * callers can read it without an instance.
     */
    public static int SERVICE_RUNNING=0;
    // Each '1' turns the flash on and each '0' turns it off for sosDelay milliseconds
    public static String sos_string = "10110011101001";
    /**
     * Milliseconds each character of sos_string lasts, so one pass of the 14 characters takes 14 ×
     * 500 = 7000 ms.
     */
    public static long sosDelay = 500;
    /**
     * StrobeLevel is subtracted from a 250 ms step, so it must stay at or below 250; a larger
     * value gives a negative time, which Thread.sleep rejects.
     */
    public static int FOREGROUND_SERVICE = 101,StrobeLevel;

    /**
     * Holds only the worker started last; starting SOS or strobe again overwrites it, and the
     * unbind and destroy paths interrupt only that one.
     */
    private static Thread thread;
    private static Camera camera;
    private static CameraManager cameraManager;
    /**
     * mBuilder and mSession stay null until the camera2 callbacks run, so a flash call made
     * earlier throws, and that exception is caught and printed.
     */
    private static CaptureRequest.Builder mBuilder;
    private static CameraCaptureSession mSession;
    private CameraDevice mCameraDevice;
    private boolean widgetFlash = false;
    private CameraCharacteristics cameraCharacteristics;
    private SurfaceTexture mSurfaceTexture;
    /**
     * Volatile because the flags are written on the caller's thread and read in the worker loops;
     * stopStrobe starts as false.
     */
    private static volatile boolean sosStatus = true,stopStrobe;

    @Override
    public void onCreate() {
        super.onCreate();
        // The check is strictly greater than M, so API M itself takes the legacy Camera path.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)  {
            initCameraTwo();
      }
    }

    private void initCameraTwo() {

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
            try {
            // Only the first listed camera is used, and only if it reports a flash.
            String cameraIds[] = cameraManager.getCameraIdList();
            if (cameraIds != null && cameraIds.length > 0) {
                cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraIds[0]);
                    Boolean flashAvailable = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    if (flashAvailable) {
                        MyCameraDeviceStateCallback callback = new MyCameraDeviceStateCallback();
                        // openCamera needs the CAMERA permission; without it no device opens and
                        // mBuilder and mSession stay null.
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            // The camera can't be opened without the camera permission
                            return;
                        }
                        // A null handler delivers the callbacks on the current thread's looper.
                        cameraManager.openCamera(cameraIds[0],callback,null);
                    }
                }


            } catch (CameraAccessException e) {
                Log.d("Orlan","Init error");
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns the last size in the list that is no larger in both width and height than the
     * previous choice. For 1920x1080, 640x480, 320x240 the choice moves to 640x480, then to
     * 320x240. A size that is smaller in only one dimension is skipped.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private Size getSmallestSize(String cameraId) throws CameraAccessException {
        Size[] outputSizes = cameraManager.getCameraCharacteristics(cameraId)
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                .getOutputSizes(SurfaceTexture.class);

        if (outputSizes == null || outputSizes.length == 0) {
            throw new IllegalStateException("Camera " + cameraId + "doesn't support any outputSize.");
        }

        Size chosen = outputSizes[0];
        for (Size s : outputSizes) {
            if (chosen.getWidth() >= s.getWidth() && chosen.getHeight() >= s.getHeight()) {
                chosen = s;
            }
        }
        return chosen;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private class MyCameraCaptureSessionStateCallback extends CameraCaptureSession.StateCallback {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            // Kept in a static field so the static flash methods can replace the repeating
            // request.
            mSession = session;
            try {
                // Starts streaming with the builder's current settings; later flash changes build
                // new requests from the same builder.
                mSession.setRepeatingRequest(mBuilder.build(), null, null);
            } catch (CameraAccessException e) {
                Log.d("Orlan","Config error");
                e.printStackTrace();
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {

        }
    }


    @TargetApi(Build.VERSION_CODES.N)
    private class MyCameraDeviceStateCallback extends CameraDevice.StateCallback {
        @Override
        public void onOpened(CameraDevice camera) {
            mCameraDevice = camera;
            try {
                // The preview template is the base for every later flash request, which changes
                // only FLASH_MODE.
                mBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                List<Surface> list = new ArrayList<Surface>();
                // An offscreen texture gives the session an output surface without any view on
                // screen.
                mSurfaceTexture = new SurfaceTexture(1);
                Size s = getSmallestSize(mCameraDevice.getId());
                // Using the smallest supported size keeps the unused preview buffers small.
                mSurfaceTexture.setDefaultBufferSize(s.getWidth(), s.getHeight());
                Surface mSurface = new Surface(mSurfaceTexture);
                list.add(mSurface);
                mBuilder.addTarget(mSurface);
                // Session creation is asynchronous; mSession is set only in onConfigured.
                camera.createCaptureSession(list,new MyCameraCaptureSessionStateCallback(),null);
            } catch (CameraAccessException e) {
                Log.d("Orlan","Open error");
                e.printStackTrace();
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // Disconnects are only logged; mCameraDevice and mSession keep their old values.
            Log.d("Orlan","Open error");
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.d("Orlan","Open error");
        }
    }

    /**
     * Static methods share the camera state with whichever service instance last opened it.
     * SERVICE_RUNNING is set to 1 only once the torch request went through; failures are swallowed.
     */
    public static void turnOnFlash() {
        // The outer catch silently swallows legacy failures such as Camera.open finding the camera
        // already held.
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)  {
                    try {
                        mBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                        mSession.setRepeatingRequest(mBuilder.build(),null,null);
                        SERVICE_RUNNING =1;
                    }catch (Exception e){
                        e.printStackTrace();
                    }
            } else {

                // A second call before turnOffFlash finds the camera held, and Camera.open then
                // throws a RuntimeException that the outer catch swallows.
                camera = Camera.open();
                Camera.Parameters mParameters = camera.getParameters();
                mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(mParameters);
                camera.startPreview();
                SERVICE_RUNNING =1;
            }
        }catch (RuntimeException e){             }
    }

    /**
     * On legacy devices the camera that is still open, or else a newly opened one, is switched off
     * and then released, so a later Camera.open can succeed.
     */
    public static void turnOffFlash() {

        try {


             // On newer devices only the flash mode changes; the device and session stay open for
             // later calls.
             if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)  {
                try {
                    mBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                    mSession.setRepeatingRequest(mBuilder.build(),null,null);
                }catch (Exception e){
                    e.printStackTrace();
                }

            } else{
                if (camera == null)
                    camera = Camera.open();
                Camera.Parameters mParametersOff = camera.getParameters();
                mParametersOff.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(mParametersOff);
                camera.stopPreview();
                camera.release();
                camera = null;
            }

        }catch (RuntimeException e){                        }

        // Reset to 0 even when turning off threw.
        SERVICE_RUNNING = 0;
    }

    /**
     * Only lowers the flag; the worker notices it at its next character check, within about
     * sosDelay ms.
     */
    public static void SOS_OFF(){
        sosStatus = false;
    }

    public static void SOS(){

        // Frees any camera the legacy torch holds so that the worker's own Camera.open can
        // succeed.
        if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.M)
        turnOffFlash();
        // Raised before the thread starts so the loop is entered.
        sosStatus = true;

        Runnable sosRunnable = new Runnable() {

            @Override

            public void run() {
                // On/off parameter sets are prepared once so each step only applies one of them.
                Camera.Parameters mParametersOn = null,mParametersOff = null;
                if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.M) {
                    camera = Camera.open();
                    mParametersOn = camera.getParameters();
                    mParametersOff = camera.getParameters();
                    mParametersOn.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    mParametersOff.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }
                // The outer loop repeats the pattern; the inner check skips the remaining
                // characters without sleeping once the flag drops.
                while(sosStatus){
                    for (int i = 0; i < sos_string.length(); i++)
                        if(sosStatus){
                            // For "10110011101001" the flash is on 500 ms, off 500 ms, then on
                            // 1000 ms for the two '1's, and so on.
                            if(sos_string.charAt(i) == '0')  {
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)  {
                                    try {
                                        mBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                                        mSession.setRepeatingRequest(mBuilder.build(),null,null);
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                } else {
                                    camera.setParameters(mParametersOff);
                                    camera.startPreview();
                                }
                            }
                            else{

                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                    try {
                                        mBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                                        mSession.setRepeatingRequest(mBuilder.build(),null,null);
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                } else {
                                    camera.setParameters(mParametersOn);
                                    camera.startPreview();
                                }


                            }
                                try {
                                    // An interrupt ends this sleep early and is only printed; the
                                    // loop then checks sosStatus again, which the stop paths clear
                                    // before interrupting.
                                    Thread.sleep(sosDelay);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                        }
                }
                // The worker releases the legacy camera that it opened.
                if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.M)
                turnOffFlash();
            }

        };
        // The worker reference replaces any earlier one.
        thread = new Thread(sosRunnable);
        thread.start();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {

        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients get no interface to bind to.
        return null;
    }


    private static class StrobeRunnable implements Runnable {
        StrobeRunnable(){
            // Runs on the caller's thread, so below M the legacy camera is opened before the
            // worker starts; at M exactly, run opens it instead.
            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M)
                camera = Camera.open();

        }
        @Override
        public void run() {
            if(Build.VERSION.SDK_INT>Build.VERSION_CODES.M) {
                while(!stopStrobe){
                    try{
                        mBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                        // The repeating request is replaced, as in SOS, so each flash state holds
                        // for its whole step.
                        mSession.setRepeatingRequest(mBuilder.build(),null,null);
                        // With StrobeLevel 0 the flash is on 250 ms and off 250 ms, two flashes a
                        // second; with StrobeLevel 150 each phase lasts 100 ms.
                        Thread.sleep(250 - StrobeLevel);
                        mBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                        mSession.setRepeatingRequest(mBuilder.build(),null,null);
                        Thread.sleep(250 - StrobeLevel);
                    }catch (Exception e){
                        // Without a session yet, wait a step instead of spinning.
                        SystemClock.sleep(250 - StrobeLevel);
                    }
                }
            }
            else {
                // Below M the constructor has opened the camera already.
                if (camera == null)
                    camera = Camera.open();
                Camera.Parameters mParametersOn = camera.getParameters();
                Camera.Parameters mParametersOff = camera.getParameters();
                mParametersOn.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mParametersOff.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);


                try {
                    // Any exception ends the legacy strobe loop silently; the camera is released
                    // below.
                    while(!stopStrobe) {
                        camera.setParameters(mParametersOn);
                        camera.startPreview();
                        // On legacy devices only the on phase uses StrobeLevel; the off phase
                        // lasts a fixed 10 ms, so StrobeLevel 50 gives 200 ms on and 10 ms off.
                        Thread.sleep(250 - StrobeLevel);
                        camera.setParameters(mParametersOff);
                        camera.startPreview();
                        Thread.sleep(10);
                    }
                }catch (Exception e){}
                // Releases the camera, sets it to null and resets SERVICE_RUNNING.
                turnOffFlash();
            }
        }
    }

    public static void Strobe(){
        // Cleared before the thread starts so the new loop runs.
        stopStrobe = false;
        thread = new Thread(new StrobeRunnable());
        thread.start();
    }

    public static void Strobe_Off(){
        // Only raises the flag; the worker finishes its current sleeps before it exits.
        stopStrobe = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        try{
        // Flags are set before the interrupt so that a worker woken from sleep sees them and
        // stops; a null thread throws here and is only printed.
        Strobe_Off();
        SOS_OFF();
        turnOffFlash();
        thread.interrupt();
        }catch (Exception e){
            e.printStackTrace();
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        try{
            // Same shutdown order as onUnbind: stop the loops, turn the flash off, then wake the
            // sleeping worker.
            stopStrobe = true;
            sosStatus = false;
            turnOffFlash();
            thread.interrupt();
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
