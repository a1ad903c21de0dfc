/*
 * Robolectric tests that drive MainActivity and FlashlightService together through clicks,
 * permission answers and lifecycle steps, and read the torch from HostCamera.Torch.mode, which
 * records the flash mode of each repeating request. setUp resets the service's static fields and
 * the torch mode, so one test's values do not carry into the next. open builds the activity and a
 * service instance, and click and idle drain the main looper, so work that the views post runs
 * before the checks. SOS and strobe run on a Thread kept in the service's static "thread" field,
 * so tests poll flashMode with a bounded wait and join that thread before the next test.
 */
package com.am.flashlight;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.camera2.CaptureRequest;
import android.os.Process;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Size;
import android.view.View;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.am.flashlight.Services.FlashlightService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of MainActivity and FlashlightService, run as the app joins them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostCamera.NullHandlerFix.class, HostCamera.Torch.class})
public class FlashlightTest {

    // Boxed Integers because Torch.mode is an Integer that stays null until a session sets a
    // repeating request; assertEquals then compares objects, so a null mode fails the check
    // instead of throwing on unboxing.
    private static final Integer ON = CaptureRequest.FLASH_MODE_TORCH, OFF = CaptureRequest.FLASH_MODE_OFF;
    // Results handed to onRequestPermissionsResult, with the values of
    // PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED.
    private static final int PERMISSION_GRANTED = 0, PERMISSION_DENIED = -1;

    private Application app;
    private ContentResolver settings;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        settings = app.getContentResolver();
        // Statics are reset by reflection and by direct writes, because building a new activity or
        // service does not clear them.
        FlashlightService.SERVICE_RUNNING = 0;
        FlashlightService.StrobeLevel = 0;
        FlashlightService.sosDelay = 10;
        setServiceField("mBuilder", null);
        setServiceField("mSession", null);
        HostCamera.Torch.mode = null;
        // Registers camera "0" with a flash and two output sizes, 1920x1080 and 320x240.
        HostCamera.add(app);
        // Automatic mode at brightness 100 is the baseline that assertBrightnessRestored expects
        // after screen mode ends.
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, 100);
    }

    @After
    public void stopPatterns() throws Exception {
        // Ends any SOS or strobe thread and waits for it, so a pattern left running cannot write
        // Torch.mode during the next test.
        FlashlightService.SOS_OFF();
        FlashlightService.Strobe_Off();
        awaitPatternEnd();
    }

    @Test
    public void openShowsMainScreenAsksForCameraAndStartsService() {
        // setup() takes the activity through create, start and resume, so the permission request
        // and service start made there are already recorded.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity shadow = shadowOf(controller.get());

        assertNotNull(controller.get().findViewById(R.id.adView));
        assertEquals(Manifest.permission.CAMERA, shadow.getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(FlashlightService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void grantedCameraRestartsServiceSoTheTorchLights() throws Exception {
        open(false);
        // With CAMERA denied, the service is created without a capture request, so the builder
        // stays null.
        assertNull("no camera without CAMERA", serviceField("mBuilder"));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        answerPermission(PERMISSION_GRANTED);
        assertEquals("Flash permission granted", ShadowToast.getTextOfLatestToast());
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(FlashlightService.class.getName(), shadow.getNextStoppedService().getComponent().getClassName());
        // The shadow hands out started services in order, so the start from onCreate is taken
        // first and the next one is the restart after the grant.
        shadow.getNextStartedService(); // the start in onCreate
        assertNotNull("started afresh", shadow.getNextStartedService());

        // A fresh onCreate, now with CAMERA granted, opens the camera so the power button can
        // light the torch.
        Robolectric.buildService(FlashlightService.class).create();
        click(R.id.powerButton);
        assertEquals(ON, flashMode());
    }

    @Test
    public void deniedCameraClosesScreenAndEmptyAnswerChangesNothing() throws Exception {
        open(false);
        // No arguments give an empty results array, which must neither toast nor finish the
        // activity.
        answerPermission();
        assertNull(ShadowToast.getLatestToast());
        assertFalse(activity.isFinishing());

        answerPermission(PERMISSION_DENIED);
        assertEquals("Flash permission denied", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void powerTurnsTorchOnAndOff() throws Exception {
        open(true);
        click(R.id.powerButton);
        assertEquals(ON, flashMode());
        assertEquals(1, FlashlightService.SERVICE_RUNNING);
        assertIcon(R.drawable.power_on);
        // Robolectric ends the endless pulse at once, so its 3000 ms cycle shows that it started.
        assertEquals(3000, ((PulsatorLayout) activity.findViewById(R.id.pulsator)).getDuration());
        // The shadow Vibrator reports the length of the last vibration, here 150 ms.
        assertEquals(150, shadowOf((Vibrator) app.getSystemService(Application.VIBRATOR_SERVICE)).getMilliseconds());
        // While the torch is on, the mode and screen toggles cannot be changed.
        for (int id : new int[]{R.id.sos, R.id.strobe, R.id.flashlight, R.id.Screen}) {
            assertFalse(activity.findViewById(id).isEnabled());
        }

        click(R.id.powerButton);
        assertEquals(OFF, flashMode());
        assertEquals(0, FlashlightService.SERVICE_RUNNING);
        assertIcon(R.drawable.power_off);
        assertServiceStopped();
    }

    @Test
    public void sosPlaysPatternUntilPowerAgain() throws Exception {
        open(true);
        click(R.id.sos);
        assertPowerRunsPatternUntilPressedAgain();
        assertFalse(toggle(R.id.sos).isChecked());
    }

    @Test
    public void strobeShowsLevelsAndFlashesUntilPowerAgain() throws Exception {
        open(true);
        click(R.id.strobe);
        // Choosing strobe shows its label and the row of level toggles.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.strobeText).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.strobeLevelLayout).getVisibility());
        click(R.id.strobe_level_three);
        assertPowerRunsPatternUntilPressedAgain();
        // Stopping the strobe with power hides the level row again.
        assertEquals(View.GONE, activity.findViewById(R.id.strobeLevelLayout).getVisibility());
    }

    @Test
    public void modeChosenWhileTorchFadesOutStartsNoPattern() throws Exception {
        // Each mode gets a fresh activity, service and camera, so a thread from the first pass
        // cannot affect the second.
        for (int mode : new int[]{R.id.sos, R.id.strobe}) {
            open(true);
            click(R.id.powerButton);
            // The second press is made without draining the looper, so the mode below is chosen
            // while the turn-off step may still be pending.
            activity.findViewById(R.id.powerButton).performClick();
            click(mode);
            Thread thread = (Thread) serviceField("thread");
            assertTrue(thread == null || !thread.isAlive());
            assertEquals(OFF, flashMode());
        }
    }

    @Test
    public void modeAndLevelTogglesActAsRadioGroups() throws Exception {
        open(true);
        // Plain flash starts chosen, and a chosen toggle is disabled so it cannot be clicked off.
        assertFalse(toggle(R.id.flashlight).isEnabled());
        click(R.id.sos);
        click(R.id.strobe);
        assertFalse(toggle(R.id.sos).isChecked());
        assertTrue(toggle(R.id.flashlight).isEnabled());
        click(R.id.flashlight);
        assertFalse(toggle(R.id.strobe).isChecked());
        assertFalse(toggle(R.id.flashlight).isEnabled());

        int[] levels = {R.id.strobe_level_one, R.id.strobe_level_two, R.id.strobe_level_three};
        int[] values = {0, 100, 190};
        // Order 1, 2, 0 changes StrobeLevel from the 0 set in setUp at every step; for example
        // choosing index 2 gives 190, with only level three checked and disabled and the other two
        // enabled.
        for (int chosen : new int[]{1, 2, 0}) {
            click(levels[chosen]);
            assertEquals(values[chosen], FlashlightService.StrobeLevel);
            for (int i = 0; i < levels.length; i++) {
                assertEquals(i == chosen, toggle(levels[i]).isChecked());
                assertEquals(i != chosen, toggle(levels[i]).isEnabled());
            }
        }
    }

    @Test
    public void screenModeRaisesBrightnessAndBackRestoresIt() throws Exception {
        open(true);
        // Screen mode swaps the options for the color and back rows, paints the layout white and
        // writes brightness 255 in manual mode.
        click(R.id.Screen);
        assertEquals(View.GONE, activity.findViewById(R.id.optionHolder).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.colorLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.backLayout).getVisibility());
        assertEquals(Color.WHITE, background());
        assertEquals(255, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE));

        click(R.id.back_button);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.optionHolder).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.backLayout).getVisibility());
        assertEquals(activity.getResources().getColor(R.color.colorPrimary), background());
        assertBrightnessRestored();
        // The restored system brightness is also applied to the window on a 0 to 1 scale: 100 /
        // 255 is about 0.392.
        assertEquals(100 / 255f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void screenModeWithoutAccessOpensWriteSettingsAndLaterRestoreWritesNothing() throws Exception {
        open(true);
        // MODE_ERRORED for OP_WRITE_SETTINGS makes the app unable to write system settings, so
        // screen mode must send the user to the settings screen instead of writing brightness.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        click(R.id.Screen);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, intent.getAction());
        assertEquals("package:com.am.flashlight", intent.getDataString());
        assertEquals(100, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS));
        // Pausing and resuming must not open the write-settings screen a second time.
        controller.pause().resume();
        assertNull("no second write-settings screen", shadowOf(activity).getNextStartedActivity());

        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        click(R.id.back_button);
        assertBrightnessRestored();
        // A negative window brightness means no override, so the window follows the system setting
        // because nothing was saved to restore.
        assertTrue(activity.getWindow().getAttributes().screenBrightness < 0);
    }

    @Test
    public void backPressStopsPatternTorchAndServiceAndCloses() throws Exception {
        open(true);
        click(R.id.sos);
        click(R.id.powerButton);
        // Waiting until the torch is lit ensures the SOS thread is running before the back press
        // has to stop it.
        awaitMode(ON);

        activity.onBackPressed();
        idle();
        awaitPatternEnd();
        assertEquals(OFF, flashMode());
        assertServiceStopped();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseRestoresBrightnessResumeShowsRunningTorchDestroyStopsService() throws Exception {
        open(true);
        click(R.id.Screen);
        controller.pause();
        assertBrightnessRestored();

        // Set directly, as a running torch would leave it, so resume must show the power-on icon.
        FlashlightService.SERVICE_RUNNING = 1;
        controller.resume();
        idle();
        assertIcon(R.drawable.power_on);

        controller.destroy();
        assertServiceStopped();
    }

    @Test
    public void torchThatCouldNotLightIsShownOffAfterRecreate() throws Exception {
        open(false);
        // Without CAMERA there is no capture request, so the press cannot light the torch.
        click(R.id.powerButton);
        // recreate() builds a new activity instance, which must not show the torch as on.
        activity = controller.recreate().get();
        idle();
        assertIcon(R.drawable.power_off);
    }

    @Test
    public void serviceOpensSmallestPreviewAndStopsPatternsOnDestroy() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ServiceController<FlashlightService> service = Robolectric.buildService(FlashlightService.class).create();
        // Idling runs the session callback, which NullHandlerFix posts to the main looper.
        idle();
        assertNotNull(serviceField("mSession"));
        // getSmallestSize is private, so it is called by reflection; of 1920x1080 and 320x240 it
        // must return 320x240.
        Method smallest = FlashlightService.class.getDeclaredMethod("getSmallestSize", String.class);
        smallest.setAccessible(true);
        assertEquals(new Size(320, 240), smallest.invoke(service.get(), "0"));

        FlashlightService.SOS();
        awaitMode(ON);
        // Destroying the service must end the SOS thread, darken the torch and clear the running
        // flag.
        service.destroy();
        awaitPatternEnd();
        assertEquals(OFF, flashMode());
        assertEquals(0, FlashlightService.SERVICE_RUNNING);
    }

    private void open(boolean cameraGranted) {
        if (cameraGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        }
        // The activity and service are created separately, as the app starts them, and the looper
        // is then drained.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Robolectric.buildService(FlashlightService.class).create();
        idle();
    }

    private void answerPermission(int... results) {
        // Answers the most recent request with its own request code and permissions, so only the
        // results differ.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        // Advances the paused main looper by one simulated second, running tasks posted with
        // delays up to that time.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private ToggleButton toggle(int id) {
        return (ToggleButton) activity.findViewById(id);
    }

    private int background() {
        // The cast fails with ClassCastException if the layout's background is not a plain color.
        return ((ColorDrawable) activity.findViewById(R.id.mainLayout).getBackground()).getColor();
    }

    private void assertIcon(int drawable) {
        ImageView power = (ImageView) activity.findViewById(R.id.powerButton);
        // The shadow drawable records the resource it was loaded from, which identifies the icon
        // shown.
        assertEquals(drawable, shadowOf(power.getDrawable()).getCreatedFromResId());
    }

    private void assertServiceStopped() {
        // Takes the next stopped-service intent from the shadow's queue; an empty queue gives null
        // and the test fails on getComponent.
        Intent stopped = shadowOf(activity).getNextStoppedService();
        assertEquals(FlashlightService.class.getName(), stopped.getComponent().getClassName());
    }

    private void assertBrightnessRestored() throws Exception {
        assertEquals(100, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    /** Power lights and darkens by turns until pressed again, which leaves it dark on plain flash. */
    private void assertPowerRunsPatternUntilPressedAgain() throws Exception {
        // Seeing on, off and on again proves the pattern alternates rather than staying lit.
        click(R.id.powerButton);
        awaitMode(ON);
        awaitMode(OFF);
        awaitMode(ON);

        click(R.id.powerButton);
        awaitPatternEnd();
        assertEquals(OFF, flashMode());
        // Ending the pattern returns the mode choice to plain flash.
        assertTrue(toggle(R.id.flashlight).isChecked());
    }

    /** Waits, bounded, for a running SOS or strobe thread to show the mode. */
    private static void awaitMode(Integer mode) throws Exception {
        // Pattern threads run in real time, not looper time, so this polls every millisecond for
        // at most 5 seconds.
        long end = System.currentTimeMillis() + 5000;
        while (!mode.equals(flashMode())) {
            assertTrue("flash mode " + mode + " not seen", System.currentTimeMillis() < end);
            Thread.sleep(1);
        }
    }

    private static void awaitPatternEnd() throws Exception {
        // A null thread means no pattern was ever started, so there is nothing to wait for.
        Thread thread = (Thread) serviceField("thread");
        if (thread != null) {
            thread.join(5000);
            assertFalse(thread.isAlive());
        }
    }

    private static Integer flashMode() {
        return HostCamera.Torch.mode;
    }

    private static Object serviceField(String name) throws Exception {
        // get(null) reads a static field; an instance field would throw NullPointerException here.
        return serviceFieldRef(name).get(null);
    }

    private static void setServiceField(String name, Object value) throws Exception {
        serviceFieldRef(name).set(null, value);
    }

    private static Field serviceFieldRef(String name) throws Exception {
        // getDeclaredField finds private fields declared on FlashlightService itself, and
        // setAccessible lets the test read and write them.
        Field field = FlashlightService.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
