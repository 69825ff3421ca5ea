/*
 * Runs Robolectric checks on the app's utility and preference helpers: the three mode switches,
 * the vibration step table, restoring defaults, the premium check, and reading the foreground
 * package from the activity manager's task list. Each test goes through the application context
 * from the shared Steps helpers. It then reads results back from stored preferences or recorded
 * broadcasts, so each assertion depends on state written earlier in the same test.
 */
package simone.cascino.airon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static simone.cascino.airon.Steps.*;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import simone.cascino.airon.util.MyData;
import simone.cascino.airon.util.PremiumUtils;
import simone.cascino.airon.util.Utils;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void modesSetTheirFlagAndBroadcastItsName() {
        Utils.enableFlipMode(app());
        Utils.enableOffMode(app());
        Utils.enableOnMode(app());
        String[] keys = {MyData.PREFERENCE_FLIP, MyData.PREFERENCE_TURN_OFF, MyData.PREFERENCE_TURN_ON};
        for (String key : keys) {
            assertTrue(key, MyData.fetchBoolean(app(), key));
            // Enabling each mode once must be reported exactly once under that mode's own key.
            assertEquals(key, 1, sent(key, -1));
        }
    }

    @Test
    public void vibrationStepsAreHundredsOfMillisecondsUpToFour() {
        // Step 4 maps to 400 ms, and 5, past the top step, falls back to 0 like step 0.
        assertEquals(0, MyData.getVibrationValue(0));
        assertEquals(400, MyData.getVibrationValue(4));
        assertEquals(0, MyData.getVibrationValue(5));
    }

    @Test
    public void defaultsFollowTheFixAndAMissingKeyAppClearsPremium() {
        // With the fix flag stored, restoring defaults must write 1 for the off-detections
        // setting.
        MyData.saveBoolean(app(), MyData.PREFERENCE_M_FIX, true);
        Utils.restoreDefault(app());
        assertEquals(1, MyData.fetchInt(app(), MyData.PREFERENCE_DETECTIONS_OFF, -1));

        MyData.saveBoolean(app(), MyData.PREMIUM_VERIFIED, true);
        MyData.saveInt(app(), MyData.PREFERENCE_VIBRATION_ON, 3);
        // Nothing here marks the key app as present, so the check must clear the verified flag and
        // reset the stored vibration value from 3 to 0.
        PremiumUtils.checkPremium(app());
        assertFalse(MyData.fetchBoolean(app(), MyData.PREMIUM_VERIFIED));
        assertEquals(0, MyData.fetchInt(app(), MyData.PREFERENCE_VIBRATION_ON, -1));
    }

    @Test
    public void preLollipopNamesTheTopTask() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("com.front", "com.front.Main");
        // The shadowed activity manager returns only this task, so the pre-Lollipop lookup must
        // report its top activity's package.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
        assertEquals("com.front", Utils.getPreLollipop(app()));
    }
}
