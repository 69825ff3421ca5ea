/*
 * Robolectric tests of the device-admin flow. The first test checks that AdminHelperActivity asks
 * the system to add AdminReceiver with the explanation text, records the user's answer in
 * PREFERENCE_TURN_OFF_WIDGET and finishes. The second test checks how AdminReceiver reacts to the
 * enable, disable-requested and disabled broadcasts. It expects HAS_ADMIN_PERMISSION to follow
 * those broadcasts, the disable warning to be supplied, and the dependent switches to be cleared
 * with one reason broadcast sent.
 */
package simone.cascino.airon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static simone.cascino.airon.Steps.*;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import simone.cascino.airon.remote.AdminReceiver;
import simone.cascino.airon.util.MyData;
import simone.cascino.airon.util.Reasons;

@RunWith(RobolectricTestRunner.class)
public class AdminTest {

    @Test
    public void helperAsksForAdminAndRecordsTheAnswer() {
        // OK runs before CANCELED, each time with a fresh activity, so the second round shows that
        // a refusal stores false over the true left by the first.
        int[] answers = {Activity.RESULT_OK, Activity.RESULT_CANCELED};
        for (int answer : answers) {
            AdminHelperActivity activity = Robolectric.buildActivity(AdminHelperActivity.class).setup().get();
            Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
            assertEquals(new ComponentName(app(), AdminReceiver.class),
                    request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
            assertEquals(app().getString(R.string.expl_admin), request.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));

            // Delivers the answer as the system's result for the request the activity started.
            shadowOf(activity).receiveResult(request, answer, null);
            assertEquals(answer == Activity.RESULT_OK, MyData.fetchBoolean(app(), MyData.PREFERENCE_TURN_OFF_WIDGET));
            assertTrue(activity.isFinishing());
        }
    }

    /**
     * Names AdminReceiver explicitly so the broadcast reaches it without relying on the manifest's
     * intent filter.
     */
    private static Intent toAdmin(String action) {
        return new Intent(action).setComponent(new ComponentName(app(), AdminReceiver.class));
    }

    @Test
    public void receiverMirrorsTheAdminState() {
        app().sendBroadcast(toAdmin(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        idle();
        assertTrue(MyData.fetchBoolean(app(), MyData.HAS_ADMIN_PERMISSION));

        final CharSequence[] warning = new CharSequence[1];
        // An ordered broadcast with a final receiver is needed to read the result extras that
        // AdminReceiver sets; the one-element array lets the anonymous receiver hand the warning
        // back.
        app().sendOrderedBroadcast(toAdmin(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED), null,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        warning[0] = getResultExtras(true).getCharSequence(DeviceAdminReceiver.EXTRA_DISABLE_WARNING);
                    }
                }, null, 0, null, null);
        idle();
        assertEquals(app().getString(R.string.expl_disable_admin), String.valueOf(warning[0]));

        // All three switches are set to true first, so the false values read after the disabled
        // broadcast prove the receiver cleared them.
        String[] cleared = {MyData.PREFERENCE_FLIP, MyData.PREFERENCE_TURN_OFF, MyData.PREFERENCE_TURN_OFF_WIDGET};
        for (String key : cleared) MyData.saveBoolean(app(), key, true);
        app().sendBroadcast(toAdmin(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
        idle();
        assertFalse(MyData.fetchBoolean(app(), MyData.HAS_ADMIN_PERMISSION));
        for (String key : cleared) assertFalse(key, MyData.fetchBoolean(app(), key));
        // Exactly one broadcast with REASON_REMOTE_DISABLED must have gone out for the disable.
        assertEquals(1, sent(Reasons.ACTION_REASON, Reasons.REASON_REMOTE_DISABLED));
    }
}
