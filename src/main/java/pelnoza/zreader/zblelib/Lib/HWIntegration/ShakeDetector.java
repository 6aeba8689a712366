/*
 * Watches the accelerometer and turns sudden changes in acceleration magnitude into movement and
 * shake events, which restart Advertising and update counters in the default SharedPreferences.
 * start2 must run first: it stores the context and threshold, registers the shared listener and
 * seeds the smoothing state. All state is static, so one detector serves the whole process. Any
 * movement above 1 also sets a stay flag, which a 60-second timer clears unless further movement
 * restarts the timer.
 */
package pelnoza.zreader.zblelib.Lib.HWIntegration;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.Objects;

/* ShakeDetector is a class that detects shake */
public class ShakeDetector {
    private static SensorManager sensorManager;
    private static Context appContext;
    private static float magnitude;
    private static float prevMagnitude;
    /**
     * smoothedDelta is a decaying sum of magnitude changes. minMagnitude holds its lowest recent
     * value, not a magnitude.
     */
    private static float smoothedDelta;
    private static float minMagnitude;
    private static boolean enabled;
    static boolean running;
    static boolean showToasts;
    /**
     * This is only a default; start2 replaces it with the caller's value.
     */
    static int shakeThreshold = 11;
    private static CountDownTimer stayTimer;
    static long lastEventTime;
    static long lastShakeTime;

    private static final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            //do nothing
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            lastEventTime = System.currentTimeMillis();
            if (enabled && running) {
                // At most one sample per second is processed. lastShakeTime is updated for every
                // processed sample, not only for shakes.
                if (lastEventTime > (lastShakeTime + 1000)) {
                    lastShakeTime = System.currentTimeMillis();
                    float x = event.values[0];
                    float y = event.values[1];
                    float z = event.values[2];
                    prevMagnitude = magnitude;
                    magnitude = (float) Math.sqrt((x * x + y * y + z * z));
                    float delta = magnitude - prevMagnitude;
                    // The old delta decays by 0.9, the new change is added, and then the sign is
                    // dropped. For example, smoothed 10 with magnitude rising from 9.8 to 12.8
                    // gives 9 + 3 = 12.
                    smoothedDelta = smoothedDelta * 0.9f + delta;
                    smoothedDelta = Math.abs(smoothedDelta);
                    if (minMagnitude > smoothedDelta) {
                        minMagnitude = smoothedDelta;
                    }
                    // A trigger needs the value to rise above the stored minimum. Resetting the
                    // minimum to 99 makes the next sample the new minimum, so two processed
                    // samples in a row can never both trigger. At start minMagnitude is 0, so the
                    // first positive value passes.
                    if (smoothedDelta > minMagnitude) {
                        //reset del valore minimo
                        minMagnitude = 99;
                        // With threshold 11, a value of 5 takes the movement path and 12 takes the
                        // shake path. A value of exactly 11 only restarts the stay timer.
                        if (smoothedDelta > 1) {
                            startStayTimer(appContext);
                            if (smoothedDelta < shakeThreshold) {
                                Advertising.startAdvertising(shakeThreshold, enabled, Advertising.getRestartOnBluetoothOn(), false, true);
                                Advertising.resetStatusListener();
                                if (showToasts) {
                                    Toast.makeText(appContext, "Move tel detected", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        if (smoothedDelta > shakeThreshold) {
                            incrementShakeValue(appContext);
                            Advertising.startAdvertising(shakeThreshold, enabled, Advertising.getRestartOnBluetoothOn(), false, true);
                            Advertising.resetStatusListener();
                            if (showToasts) {
                                Toast.makeText(appContext, "Shake event detected", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Returns 0 when no shake has been counted yet.
     */
    public static int getShakeValue(Context appContext) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(appContext);
        int shakeV = prefs.getInt("shakeValue", 0);
        return shakeV;
    }

    public static void start2(Context ctx, int value, boolean flag) {
        enabled = flag; //abilito la lettura dell'accelerometro
        shakeThreshold = value; //valori del sensore
        running = true; //running started
        appContext = ctx; //application context not activity context, se no posso creare un memory leak

        // Below KITKAT nothing is registered, although the flags above are still set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            sensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
            Objects.requireNonNull(sensorManager);
            sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
            // Both magnitudes start at gravity, so a phone at rest gives a delta near 0.
            // smoothedDelta starts at 10.
            smoothedDelta = 10;
            magnitude = SensorManager.GRAVITY_EARTH;
            prevMagnitude = SensorManager.GRAVITY_EARTH;
        }
    }


    public static int getStayValue(Context appContext) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(appContext);
        int stayV = prefs.getInt("staySensorValue", 0);
        return stayV;
    }

    public static void incrementShakeValue(Context context) {
        int newshakeValue = getShakeValue(context);
        // The counter cycles through 1 to 127: a stored 126 becomes 127, and a stored 127 is reset
        // and becomes 1.
        if (newshakeValue > 126) {
            newshakeValue = 0;
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        newshakeValue++;
        editor.putInt("shakeValue", newshakeValue);
        editor.commit();
    }

    public static void startStayTimer(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("staySensorValue", 1);
        editor.commit();
        // Cancelling the previous timer means the flag drops to 0 only 60 seconds after the last
        // movement.
        if (stayTimer != null) {
            stayTimer.cancel();
        }
        stayTimer = new CountDownTimer(60000, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // Uses the static appContext, not the context passed in.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
                editor.putInt("staySensorValue", 0);
                editor.commit();
            }
        }.start();
    }

}
