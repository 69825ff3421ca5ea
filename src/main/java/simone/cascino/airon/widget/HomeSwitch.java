/*
 * App widget that toggles ScreenService on and off and shows a play or pause icon for its state.
 * The stored SERVICE_REQUEST_ON flag is the single source of truth: a tap flips it, starts or
 * stops the service, broadcasts REASON_WIDGET_SWITCH, and redraws the tapped instance from the new
 * flag. A custom "update" broadcast redraws every instance of this provider, and any other action
 * goes to the AppWidgetProvider base, which dispatches to onUpdate.
 */
package simone.cascino.airon.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import simone.cascino.airon.R;
import simone.cascino.airon.remote.ScreenService;
import simone.cascino.airon.util.MyData;
import simone.cascino.airon.util.Reasons;

public class HomeSwitch extends AppWidgetProvider {

    public HomeSwitch() {
        // nothing to do
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // "request" is the action of the click PendingIntent that build attaches to each instance.
        if (action != null && action.equals("request")) {
            boolean started = MyData.fetchBoolean(context, MyData.SERVICE_REQUEST_ON);
            // Falls back to INVALID_APPWIDGET_ID when the broadcast carries no id extra.
            int id = intent.getIntExtra("id", AppWidgetManager.INVALID_APPWIDGET_ID);

            Intent service = new Intent(context, ScreenService.class);
            // The flag is saved before build runs below, because build reads it to pick the icon.
            if (started) {
                MyData.saveBoolean(context, MyData.SERVICE_REQUEST_ON, false);
                context.stopService(service);
            } else {
                MyData.saveBoolean(context, MyData.SERVICE_REQUEST_ON, true);
                context.startService(service);
            }

            Intent intent1 = new Intent(Reasons.ACTION_REASON);
            intent1.putExtra(Reasons.REASON, Reasons.REASON_WIDGET_SWITCH);
            context.sendBroadcast(intent1);

            build(context, id, AppWidgetManager.getInstance(context));

        } else if (action != null && action.equals("update")) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            // Looks up every instance of this provider class so each one is redrawn with the
            // current icon.
            int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass()));
            for (int i = 0; i < ids.length; i++) {
                build(context, ids[i], appWidgetManager);
            }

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
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_homeswitch);

        // Pause icon while the service is requested on, play icon otherwise.
        if (MyData.fetchBoolean(context, MyData.SERVICE_REQUEST_ON)) {
            view.setImageViewResource(R.id.action, R.drawable.ic_av_pause_circle_outline);
        } else {
            view.setImageViewResource(R.id.action, R.drawable.ic_av_play_circle_outline);
        }

        Intent action = new Intent(context, getClass());
        action.setAction("request");
        action.putExtra("id", widgetId);
        // The widget id as request code gives each instance its own PendingIntent; with one shared
        // code, intents differing only in extras would map to a single PendingIntent and all carry
        // the same id.
        PendingIntent pAction = PendingIntent.getBroadcast(context, widgetId, action, 0);
        view.setOnClickPendingIntent(R.id.action, pAction);

        appWidgetManager.updateAppWidget(widgetId, view);

    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }


}
