/*
 * Runs a flashlight screen whose power button switches the light on and off through static calls
 * on FlashlightService, in steady, SOS or strobe mode, plus a screen mode that turns the window
 * white at full brightness. The flags flashStatus, sosStatus and strobeStatus are shared by every
 * listener, and the mode toggles clear one another through setChecked, which fires the other
 * toggles' listeners in turn. AnimateEntrance swaps the power icon with a fade and, once the
 * fade-in ends, either starts the pulsator or stops the patterns, the flash and the service.
 * AlterBrightness saves the system brightness before raising it, and onPause and onBackPressed
 * call it again to restore it.
 */
package com.am.flashlight;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.am.flashlight.Services.FlashlightService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

public class MainActivity extends AppCompatActivity {

    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult, so only the
     * answer to this request is handled.
     */
    private static final int REQUEST_CODE = 9786;
    ImageButton backButton;
    private AdView adView;
    private ToggleButton sos, strobe, flashlight, screen, strobeOne, strobeTwo, strobeThree;
    /**
     * layoutIn and layoutOut are separate instances from fadeIn and fadeOut because
     * AnimateEntrance attaches listeners to fadeIn and fadeOut; sharing them would run those
     * power-off or pulsator actions whenever a layout fades.
     */
    private Animation fadeIn, fadeOut, layoutIn, layoutOut;
    /**
     * flashStatus is what the UI shows as lit; sosStatus and strobeStatus pick which pattern the
     * power button starts, and a mode toggle clears the other mode's flag by unchecking it.
     */
    private boolean flashStatus = false;
    private boolean sosStatus = false;
    private boolean strobeStatus = false;
    private ImageView powerButton;
    private PulsatorLayout pulsatorLayout;
    private RelativeLayout colorLayout;
    private LinearLayout optionHolder, backLayout, strobeLevelLayout, switchLayout;
    private RelativeLayout mainLayout, pulsatorView;
    private boolean brightnessChanged = false;
    private Vibrator vibrator;

    private Intent serviceIntent;
    private TextView strobeLevelText;
    private Window window;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The permission request is asynchronous, so the service starts before the answer arrives;
        // a grant later starts it afresh and a denial finishes the activity.
        askPermissionsEnableFlash();
        // Kept in a field so the same intent can stop the service after a permission answer, in
        // onDestroy and in onBackPressed.
        serviceIntent = new Intent(this, FlashlightService.class);
        startService(serviceIntent);
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
        init();
    }

    private void askPermissionsEnableFlash() {
        // Only CAMERA is checked; when it is already granted nothing is requested and no result
        // callback follows.
        if ((ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.CAMERA)) == PackageManager.PERMISSION_DENIED) {

            ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.CAMERA}, REQUEST_CODE);

        }

    }

    /**
     * Binds views, listeners and animations; contentResolver and window must be set here before
     * any AlterBrightness call, and powerButton plus fadeIn and fadeOut before any toggle or click
     * can reach AnimateEntrance.
     */
    private void init() {
        contentResolver = getContentResolver();
        window = this.getWindow();
        sos = findViewById(R.id.sos);
        strobe = findViewById(R.id.strobe);
        flashlight = findViewById(R.id.flashlight);
        screen = findViewById(R.id.Screen);
        strobeOne = findViewById(R.id.strobe_level_one);
        strobeTwo = findViewById(R.id.strobe_level_two);
        strobeThree = findViewById(R.id.strobe_level_three);
        backButton = findViewById(R.id.back_button);
        optionHolder = findViewById(R.id.optionHolder);
        backLayout = findViewById(R.id.backLayout);
        switchLayout = findViewById(R.id.switchMode);
        colorLayout = findViewById(R.id.colorLayout);
        strobeLevelLayout = findViewById(R.id.strobeLevelLayout);
        mainLayout = findViewById(R.id.mainLayout);
        pulsatorView = findViewById(R.id.pulsatorLayout);
        strobeLevelText = findViewById(R.id.strobeText);
        // The steady-light toggle stays disabled while it is the chosen mode, as its own listener
        // also does, so it can only be left by picking another mode.
        flashlight.setEnabled(false);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        setupListeners();
        fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        layoutIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        layoutOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        powerButton = findViewById(R.id.powerButton);
        pulsatorLayout = findViewById(R.id.pulsator);

        // Runs after powerButton and the animations exist, because a running service makes it
        // animate the icon on.
        CaseAlreadyRunning();

        powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 150 ms vibration as feedback on every press.
                vibrator.vibrate(150);
                // Turning off: for SOS or strobe, unchecking the active toggle lets that listener
                // clear its flag and animate the icon off; steady mode animates off here directly.
                if (flashStatus) {
                    setAllButtons(true);
                    if (sosStatus) {
                        sos.setChecked(false);
                        sos.setEnabled(true);
                    } else if (strobeStatus) {
                        strobe.setChecked(false);
                        strobe.setEnabled(true);
                    } else {
                        AnimateEntrance(R.drawable.power_off);
                    }
                    // The pulsator stops at once, while the flash and service stop only when the
                    // icon's fade-in ends.
                    pulsatorLayout.stop();
                    flashStatus = false;
                } else {
                    AnimateEntrance(R.drawable.power_on);
                    flashStatus = true;
                    setAllButtons(false);
                    if (sosStatus) {
                        FlashlightService.SOS();
                        sos.setEnabled(false);
                    } else if (strobeStatus) {
                        FlashlightService.Strobe();
                        strobe.setEnabled(false);
                    } else {
                        FlashlightService.turnOnFlash();
                    }
                }
            }
        });

        // On API 23 and below the light is switched on at launch and the UI is put in the same
        // state a power press would leave.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            FlashlightService.turnOnFlash();
            AnimateEntrance(R.drawable.power_on);
            flashStatus = true;
            setAllButtons(false);
        }

    }


    /**
     * Leaves the strobe level toggles and the back button untouched.
     */
    private void setAllButtons(boolean enabled) {
        strobe.setEnabled(enabled);
        sos.setEnabled(enabled);
        flashlight.setEnabled(enabled);
        screen.setEnabled(enabled);
    }

    private void setupListeners() {
        // Unchecking strobe here runs the strobe listener's off branch, which sets flashStatus to
        // false, so coming from strobe the check below sees the light as off.
        sos.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    sosStatus = true;
                    strobe.setChecked(false);
                    flashlight.setChecked(false);
                    // The pattern is restarted only while the light is shown on.
                    if (flashStatus) {
                        FlashlightService.turnOffFlash();
                        FlashlightService.SOS();
                    }
                } else {
                    flashlight.setChecked(true);
                    sosStatus = false;
                    AnimateEntrance(R.drawable.power_off);
                    flashStatus = false;
                }
            }
        });


        // Mirrors the SOS listener, and also shows or hides the strobe level controls.
        strobe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    strobeStatus = true;
                    sos.setChecked(false);
                    flashlight.setChecked(false);
                    //Show the strobe level controls
                    strobeLevelLayout.startAnimation(layoutIn);
                    strobeLevelText.startAnimation(layoutIn);
                    strobeLevelLayout.setVisibility(LinearLayout.VISIBLE);
                    strobeLevelText.setVisibility(TextView.VISIBLE);
                    if (flashStatus) {
                        FlashlightService.turnOffFlash();
                        FlashlightService.Strobe();
                    }
                } else {
                    strobeLevelLayout.startAnimation(layoutOut);
                    strobeLevelText.startAnimation(layoutOut);
                    strobeLevelLayout.setVisibility(LinearLayout.GONE);
                    strobeLevelText.setVisibility(TextView.GONE);
                    flashlight.setChecked(true);
                    strobeStatus = false;
                    // The strobe is stopped here directly, and again at the fade-in end because
                    // strobeStatus is then false.
                    FlashlightService.Strobe_Off();
                    AnimateEntrance(R.drawable.power_off);
                    flashStatus = false;
                }
            }
        });


        // Checking steady mode clears SOS, strobe and screen mode; each of those unchecks runs
        // only if that toggle was checked, since setChecked with an unchanged value fires no
        // listener.
        flashlight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    sos.setChecked(false);
                    strobe.setChecked(false);
                    flashlight.setEnabled(false);
                    screen.setChecked(false);
                } else {
                    flashlight.setEnabled(true);
                }
            }
        });


        // The off branch checks the steady toggle again, which also unchecks SOS and strobe.
        screen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // Screen mode hides the flash controls, shows the colour and back layouts and
                // raises the brightness, which onPause restores.
                if (b) {
                    optionHolder.startAnimation(layoutOut);
                    pulsatorView.startAnimation(layoutOut);
                    switchLayout.startAnimation(layoutOut);
                    optionHolder.setVisibility(View.GONE);
                    pulsatorView.setVisibility(View.GONE);
                    switchLayout.setVisibility(View.GONE);
                    colorLayout.startAnimation(layoutIn);
                    backLayout.startAnimation(layoutIn);
                    backLayout.setVisibility(View.VISIBLE);
                    colorLayout.setVisibility(View.VISIBLE);
                    // Steady mode is unchecked and enabled while the screen itself is the light,
                    // so it can be picked again later.
                    flashlight.setChecked(false);
                    flashlight.setEnabled(true);
                    // Saves the current brightness and writes 255; the restore happens in the off
                    // branch, onPause or onBackPressed.
                    AlterBrightness(true);
                    brightnessChanged = true;
                    mainLayout.setBackgroundColor(Color.WHITE);
                } else {
                    optionHolder.startAnimation(layoutIn);
                    pulsatorView.startAnimation(layoutIn);
                    switchLayout.startAnimation(layoutIn);
                    optionHolder.setVisibility(View.VISIBLE);
                    pulsatorView.setVisibility(View.VISIBLE);
                    switchLayout.setVisibility(View.VISIBLE);
                    colorLayout.startAnimation(layoutOut);
                    backLayout.startAnimation(layoutOut);
                    colorLayout.setVisibility(View.GONE);
                    backLayout.setVisibility(View.GONE);
                    mainLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    flashlight.setChecked(true);
                    flashlight.setEnabled(false);
                    AlterBrightness(false);

                }
            }
        });


        // The three level toggles act as one choice: the checked one is disabled, the others
        // enabled and unchecked; those unchecks arrive here with b false and do nothing.
        strobeOne.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    strobeOne.setEnabled(false);
                    strobeTwo.setEnabled(true);
                    strobeTwo.setChecked(false);
                    strobeThree.setEnabled(true);
                    strobeThree.setChecked(false);
                    // StrobeLevel is a static field the service reads; this level writes 0, the
                    // others 100 and 190.
                    FlashlightService.StrobeLevel = 0;
                }
            }
        });


        strobeTwo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    strobeTwo.setEnabled(false);
                    strobeOne.setEnabled(true);
                    strobeOne.setChecked(false);
                    strobeThree.setEnabled(true);
                    strobeThree.setChecked(false);
                    FlashlightService.StrobeLevel = 100;
                }
            }
        });


        strobeThree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    strobeThree.setEnabled(false);
                    strobeOne.setEnabled(true);
                    strobeOne.setChecked(false);
                    strobeTwo.setEnabled(true);
                    strobeTwo.setChecked(false);
                    FlashlightService.StrobeLevel = 190;
                }
            }
        });

        // Leaves screen mode through the screen listener's off branch.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                screen.setChecked(false);
            }
        });
    }


    /**
     * A SERVICE_RUNNING value of 1 makes the icon show the light as on; button states are not
     * changed. Also called from onResume.
     */
    private void CaseAlreadyRunning() {

        if (FlashlightService.SERVICE_RUNNING == 1) {
            AnimateEntrance(R.drawable.power_on);
            flashStatus = true;
        }
    }

    /**
     * Acts only on API 23 and above; without the write-settings grant it opens the system screen
     * to grant it, and this change is not applied.
     */
    private void AlterBrightness(boolean increase) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                try {
                    // Automatic mode is switched to manual first so a fixed brightness takes
                    // effect, and brightness_auto records this so the restore switches it back.
                    if (Settings.System.getInt(contentResolver,
                            Settings.System.SCREEN_BRIGHTNESS_MODE) ==
                            Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                        Settings.System.putInt(contentResolver,
                                Settings.System.SCREEN_BRIGHTNESS_MODE,
                                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                        brightness_auto = true;
                    }

                    if (increase) {
                        brightness_changed = true;
                        // The current value is saved before 255, the top of the system 0 to 255
                        // scale, is written.
                        brightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 255);
                        WindowManager.LayoutParams lp = window.getAttributes();
                        lp.screenBrightness = 255f;
                        window.setAttributes(lp);
                    } else {
                        if (brightness_auto) {
                            brightness_auto = false;
                            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                        }
                        // Writes back the value saved by the last increase, only when one saved it.
                        if (brightness_changed) {
                            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
                            WindowManager.LayoutParams layoutpars = window.getAttributes();
                            // Window brightness uses 0 to 1, so the saved system value is scaled,
                            // e.g. 128 / 255f gives about 0.50.
                            layoutpars.screenBrightness = brightness / 255f;
                            window.setAttributes(layoutpars);
                        }
                        // Cleared so later calls from onPause or onBackPressed do not write the
                        // saved value again.
                        brightness_changed = false;

                    }
                } catch (Settings.SettingNotFoundException e) {
                }
            } else {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(intent);
            }
        }
    }

    /**
     * fadeIn and fadeOut are shared, so each call replaces their listeners and the latest resID
     * decides what happens at the end of both fades.
     */
    private void AnimateEntrance(final int resID) {
        powerButton.startAnimation(fadeOut);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                powerButton.setImageDrawable(getDrawableFromID(resID));
                powerButton.startAnimation(fadeIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // power_on starts the pulsator; power_off stops whichever patterns are no longer
                // selected, turns the flash off and stops the service.
                if (resID == R.drawable.power_on) {
                    startPulsator();
                } else if (resID == R.drawable.power_off) {
                    if (!sosStatus) {
                        FlashlightService.SOS_OFF();

                    }
                    if (!strobeStatus) {
                        FlashlightService.Strobe_Off();
                    }
                    // A RuntimeException from turning the flash off is ignored so the service is
                    // still stopped.
                    try {
                        FlashlightService.turnOffFlash();
                    }catch (RuntimeException ex){

                    }
                    stopService(new Intent(MainActivity.this, FlashlightService.class));
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is empty if the request was interrupted.
        if (requestCode == REQUEST_CODE && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Flash permission granted", Toast.LENGTH_SHORT).show();
                // The service created before the answer could not open the camera.
                stopService(serviceIntent);
                startService(serviceIntent);
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(this, "Flash permission denied", Toast.LENGTH_SHORT).show();
                // Without the camera permission the activity closes.
                finish();
            }
        }
    }

    private void startPulsator() {
        // Each pulse lasts 3000 ms.
        pulsatorLayout.setDuration(3000);
        pulsatorLayout.start();
    }

    private Drawable getDrawableFromID(int id) {
        return getResources().getDrawable(id);
    }

    /**
     * Set by an increase and cleared by a restore.
     */
    private boolean brightness_changed = false;
    /**
     * True only when AlterBrightness switched the mode from automatic to manual.
     */
    private boolean brightness_auto = false;
    /**
     * System brightness from 0 to 255 saved by the last increase.
     */
    private int brightness;
    private ContentResolver contentResolver;

    @Override
    public void onPause() {
        // The ad banner is paused, resumed and destroyed along with the activity.
        if (adView != null) {
            adView.pause();
        }
        // brightness_changed is set by an increase and cleared by the restore, so leaving the app
        // restores the user's brightness once.
        if (brightness_changed)
            AlterBrightness(false);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-syncs the icon with the service flag when the activity comes back.
        CaseAlreadyRunning();
        if (adView != null) {
            adView.resume();
        }

    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        // Stops the service when the activity is destroyed.
        stopService(serviceIntent);
        super.onDestroy();
    }

    /**
     * Restores brightness, stops both patterns and the flash, animates the icon off, then stops
     * the service and closes the activity.
     */
    @Override
    public void onBackPressed() {
        if (brightness_changed)
            AlterBrightness(false);
        FlashlightService.Strobe_Off();
        // Both flags are cleared before AnimateEntrance so its power_off end also calls SOS_OFF
        // and Strobe_Off.
        strobeStatus = false;
        sosStatus = false;
        FlashlightService.SOS_OFF();
        try {
            FlashlightService.turnOffFlash();
            AnimateEntrance(R.drawable.power_off);
        } catch (Exception ex) {

        }
        stopService(serviceIntent);

        finish();
    }


}
