/*
 * Runs as an unbound service that listens to the proximity sensor and treats each change from a
 * near reading to a far one as a swipe. Swipes that come within a second of each other are
 * counted. When the count reaches the stored threshold, which defaults to 2, the service acts on
 * the screen. If the screen is off, it wakes the screen with a three-second wake lock. If the
 * screen is on, it locks the device through DevicePolicyManager. The excluded-package list it
 * checks is read from MyQueries in onCreate and again on every "packages" broadcast. onCreate
 * registers the receiver and the sensor listener, and onDestroy removes both.
 */
package simone.cascino.airon.remote;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;

import java.util.ArrayList;

import simone.cascino.airon.data.MyQueries;
import simone.cascino.airon.util.MyData;
import simone.cascino.airon.util.Utils;

/**
 * Counts swipes over the proximity sensor: with the screen off they turn it on, with the screen
 * on they lock it, if turning off is enabled, the app is a device admin and the app in the
 * foreground is not excluded.
 */
public class ScreenService extends Service implements SensorEventListener {

    private SensorManager sensorManager;
    private Sensor proximity;
    /**
     * Refilled by loadPackages; it is read on each swipe that reaches the turn-off threshold.
     */
    private ArrayList<String> excludedPackages = new ArrayList<String>();
    /**
     * True after a near reading until the next far one, so a swipe counts only once it has gone
     * near and then far.
     */
    private boolean near = false;
    private int swipes = 0;
    /**
     * Time in elapsedRealtime of the previous swipe, used to decide whether the next one continues
     * the count.
     */
    private long lastSwipe = 0;

    /**
     * Reads the excluded packages again whenever the stored set changes.
     */
    private BroadcastReceiver packagesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadPackages();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        loadPackages();
        registerReceiver(packagesReceiver, new IntentFilter("packages"));
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        proximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        sensorManager.registerListener(this, proximity, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onDestroy() {
        sensorManager.unregisterListener(this);
        unregisterReceiver(packagesReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Clears the list first so names deleted from the table drop out; the column is looked up by
     * name.
     */
    private void loadPackages() {
        excludedPackages.clear();
        Cursor cursor = MyQueries.getAllSavedPackages(this);
        while (cursor.moveToNext()) {
            excludedPackages.add(cursor.getString(cursor.getColumnIndex("packages")));
        }
        cursor.close();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // A swipe is the sensor going near and then far again.
        if (event.values[0] < proximity.getMaximumRange()) {
            near = true;
            return;
        }
        // A far reading with no near reading before it, such as a second far event in a row, is
        // not a swipe.
        if (!near) {
            return;
        }
        near = false;

        // A swipe more than a second after the last one starts the count again.
        long now = SystemClock.elapsedRealtime();
        // Example: swipes at 0 ms and 300 ms make a count of 2. A swipe at 1600 ms after one at
        // 300 ms is more than 1000 ms later, so the count starts again at 1.
        if (now - lastSwipe > 1000) {
            swipes = 0;
        }
        lastSwipe = now;
        swipes++;

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (!powerManager.isScreenOn()) {
            // The threshold is read on every swipe, so a changed setting applies without
            // restarting the service.
            if (swipes >= MyData.fetchInt(this, MyData.PREFERENCE_DETECTIONS_ON, 2)) {
                // Resetting here means the next wake-up needs the full number of swipes again.
                swipes = 0;
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP, "airon:screen");
                // The timeout releases the lock by itself after 3000 ms; nothing else releases it.
                wakeLock.acquire(3000);
                vibrate(MyData.PREFERENCE_VIBRATION_ON);
            }
        } else if (swipes >= MyData.fetchInt(this, MyData.PREFERENCE_DETECTIONS_OFF, 2)) {
            // The count is reset even when the lock conditions below fail, so a refused attempt
            // does not carry over into the next one.
            swipes = 0;
            if (MyData.fetchBoolean(this, MyData.PREFERENCE_TURN_OFF)
                    && MyData.fetchBoolean(this, MyData.HAS_ADMIN_PERMISSION)
                    && !excludedPackages.contains(foreground())) {
                ((DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE)).lockNow();
                vibrate(MyData.PREFERENCE_VIBRATION_OFF);
            }
        }
    }

    /**
     * Picks the Utils lookup that matches the running API level, with Lollipop as the dividing
     * point.
     */
    private String foreground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return Utils.getLollipop(this);
        }
        return Utils.getPreLollipop(this);
    }

    private void vibrate(String key) {
        // The stored setting is an index that MyData.getVibrationValue turns into milliseconds.
        // With index 2 the service test expects 200 ms, and a result of 0 or less skips vibrating.
        long millis = MyData.getVibrationValue(MyData.fetchInt(this, key, 0));
        if (millis > 0) {
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(millis);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
