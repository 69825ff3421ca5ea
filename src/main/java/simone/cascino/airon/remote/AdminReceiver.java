/*
 * Device-admin receiver that records in MyData whether the app holds admin rights. When those
 * rights are removed, it also switches off the flip, turn_off and widget flags and broadcasts a
 * confirmation check with the REMOTE_DISABLED reason.
 */
package simone.cascino.airon.remote;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import simone.cascino.airon.R;
import simone.cascino.airon.util.MyData;
import simone.cascino.airon.util.Reasons;

public class AdminReceiver extends DeviceAdminReceiver {

    @Override
    public void onPasswordChanged(Context context, Intent intent) {
        // Do nothing
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        // onDisabled resets this flag.
        MyData.saveBoolean(context, "is_admin", true);
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {

        // The system shows this text to the user before admin rights are removed.
        return context.getString(R.string.expl_disable_admin);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        MyData.saveBoolean(context, "is_admin", false);
        // These three flags are switched off together with is_admin.
        MyData.saveBoolean(context, "flip", false);
        MyData.saveBoolean(context, "turn_off", false);
        MyData.saveBoolean(context, "airon_turn_off_widget", false);
        Intent confirm = new Intent("simone.cascino.airon.confirmation.check");
        confirm.putExtra(Reasons.REASON, Reasons.REASON_REMOTE_DISABLED);
        context.sendBroadcast(confirm);
    }


}
