/*
 * Starts ScreenService when it receives a broadcast, but only if the stored request_on flag is
 * true. It does not check the intent's action.
 */
package simone.cascino.airon.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import simone.cascino.airon.util.MyData;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Start the screen service at system startup (if requested)
        if (MyData.fetchBoolean(context, "request_on")) {
            context.startService(new Intent(context, ScreenService.class));
        }

    }

}
