/*
 * Single-tap widget that locks the screen at once through DevicePolicyManager, reusing the home
 * switch layout with a power icon. A tap broadcasts OFF_ACTION back to this provider; without
 * HAS_ADMIN_PERMISSION it opens AdminHelperActivity, otherwise it marks the off widget as used,
 * broadcasting REASON_WIDGET_OFF the first time, and locks. Each tap then redraws the tapped
 * instance, and other actions go to the base provider.
 */
package simone.cascino.airon.widget;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import simone.cascino.airon.AdminHelperActivity;
import simone.cascino.airon.R;
import simone.cascino.airon.util.MyData;
import simone.cascino.airon.util.Reasons;

public class OffSwitch extends AppWidgetProvider {

    /**
     * Action that ties the click PendingIntent built in build to the branch in onReceive.
     */
    private static final String OFF_ACTION = "airon_widget_offswitch";

    public OffSwitch() {
        // nothing to do
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if (action != null && action.equals(OFF_ACTION)) {

            boolean hasAdminPermission = MyData.fetchBoolean(context, MyData.HAS_ADMIN_PERMISSION);

            if (!hasAdminPermission) {

                Intent openAdmin = new Intent(context, AdminHelperActivity.class);
                openAdmin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(openAdmin);
            } else {

                boolean widgetEnabled = MyData.fetchBoolean(context, MyData.PREFERENCE_TURN_OFF_WIDGET);
                if (!widgetEnabled) {
                    MyData.saveBoolean(context, MyData.PREFERENCE_TURN_OFF_WIDGET, true);
                    Intent intent1 = new Intent(Reasons.ACTION_REASON);
                    intent1.putExtra(Reasons.REASON, Reasons.REASON_WIDGET_OFF);
                    context.sendBroadcast(intent1);
                }

                // lockNow needs this app to be an active device admin; here the stored
                // HAS_ADMIN_PERMISSION flag is what gates the call.
                DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                mDPM.lockNow();
            }
            int id = intent.getIntExtra("id", AppWidgetManager.INVALID_APPWIDGET_ID);
            build(context, id, AppWidgetManager.getInstance(context));
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            build(context, appWidgetId, appWidgetManager);
        }
    }

    private void build(Context context, int widgetId, AppWidgetManager appWidgetManager) {

        // Same layout as the toggle widget; only the icon and the click action differ.
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_homeswitch);
        view.setImageViewResource(R.id.action, R.drawable.ic_power);

        Intent action = new Intent(context, getClass());
        action.setAction(OFF_ACTION);
        action.putExtra("id", widgetId);
        // The widget id as request code gives each instance its own PendingIntent and id extra.
        PendingIntent pAction = PendingIntent.getBroadcast(context, widgetId, action, 0);
        view.setOnClickPendingIntent(R.id.action, pAction);

        appWidgetManager.updateAppWidget(widgetId, view);
    }

}
