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
            // The service class is looked up by name. A missing class is rethrown as an Error, so
            // the receiver fails visibly instead of silently starting nothing.
            Class<?> serviceClass = null;
            try {
                serviceClass = Class
                        .forName("simone.cascino.airon.remote.ScreenService");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            context.startService(new Intent(context, serviceClass));
        }

    }

}
