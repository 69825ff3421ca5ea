/*
 * Drives ScreenService through Robolectric's fake proximity sensor, whose maximum range is 5, and
 * a power manager with a settable screen state. Boot starts the service only when
 * SERVICE_REQUEST_ON is stored. With the screen off, two swipes within a second take a wake lock
 * and vibrate. With the screen on, two swipes lock the device only when turn-off is enabled, admin
 * is granted and the app in front is not excluded.
 */
package simone.cascino.airon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static simone.cascino.airon.Steps.*;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.Arrays;

import simone.cascino.airon.data.MyQueries;
import simone.cascino.airon.remote.ScreenService;
import simone.cascino.airon.util.MyData;
import simone.cascino.airon.util.Utils;

@RunWith(RobolectricTestRunner.class)
public class ScreenServiceTest {

    private Sensor proximity;
    private SensorManager sensors;

    /**
     * Runs before each test so the service finds this sensor through getDefaultSensor when it is
     * created.
     */
    @Before
    public void sensor() {
        proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5f);
        sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(proximity);
    }

    /**
     * A reading of 0 followed by 5 is one swipe. Advancing the clock 300 ms afterwards spaces
     * consecutive swipes well inside the one-second window.
     */
    private void swipe() {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{0f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{5f}).build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static void screenOn(boolean on) {
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
    }

    /**
     * Makes the given package the only running process, with foreground importance, for the
     * service's foreground-app lookup.
     */
    private static void foreground(String packageName) throws Exception {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(packageName, 1, new String[]{packageName});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState").setInt(process, 2);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(process));
    }

    @Test
    public void bootStartsTheServiceOnlyWhenRequested() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(shadowOf(app()).getNextStartedService());

        // With the request flag stored, the same boot broadcast must start ScreenService.
        MyData.saveBoolean(app(), MyData.SERVICE_REQUEST_ON, true);
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(ScreenService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void swipesWithinASecondWakeTheScreen() {
        screenOn(false);
        MyData.saveInt(app(), MyData.PREFERENCE_VIBRATION_ON, 2);
        Robolectric.buildService(ScreenService.class).create();
        // Trace: the first swipe is at T. After 300 ms plus 1000 ms the second swipe at T+1300 is
        // more than a second later, so the count restarts at 1. The third swipe at T+1600 brings
        // it to 2, the default threshold, which takes the lock.
        swipe();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        swipe();
        assertNull("one swipe, then one more than a second later", ShadowPowerManager.getLatestWakeLock());

        swipe();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
        // Vibration index 2 is expected to give 200 ms.
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void swipesLockOnlyWithTurnOffAdminAndNoExcludedAppInFront() throws Exception {
        screenOn(true);
        foreground("com.reader");
        ServiceController<ScreenService> service = Robolectric.buildService(ScreenService.class).create();
        // These two swipes reach the threshold while turn-off is still disabled, and the next two
        // run with turn-off enabled but no admin permission, so neither pair locks.
        swipe();
        swipe();
        Utils.enableOffMode(app());
        swipe();
        swipe();
        assertFalse("turn_off without admin", locked());

        MyData.saveBoolean(app(), MyData.HAS_ADMIN_PERMISSION, true);
        MyQueries.savePackages(app(), Arrays.asList("com.reader"));
        // The service reads the excluded list only at creation and on this broadcast, so the new
        // row reaches it through the broadcast.
        app().sendBroadcast(new Intent("packages"));
        idle();
        swipe();
        swipe();
        assertFalse("excluded app in front", locked());

        foreground("com.other");
        swipe();
        swipe();
        assertTrue(locked());

        // After destroy the sensor manager must no longer hold the service as a listener.
        service.destroy();
        assertFalse(shadowOf(sensors).hasListener(service.get()));
    }
}
