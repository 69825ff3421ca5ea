/*
 * Tappable colored widget that locks the screen on a double tap through device admin. Each
 * instance's color index and opacity come from a per-widget row read through MyQueries, so an
 * instance is drawn only when that row exists, and the row is deleted with the widget. A tap
 * without HAS_ADMIN_PERMISSION opens AdminHelperActivity instead; with it, the first tap starts a
 * one-second TapTimer and a second tap before it finishes calls lockNow. The tap state is static,
 * so all instances in the process share it.
 */
package simone.cascino.airon.widget;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.widget.RemoteViews;

import simone.cascino.airon.AdminHelperActivity;
import simone.cascino.airon.R;
import simone.cascino.airon.data.MyQueries;
import simone.cascino.airon.util.MyData;
import simone.cascino.airon.util.Reasons;

public class OffArea extends AppWidgetProvider {

    /**
     * True between a first tap and either a second tap or the timer's finish; static so it
     * outlives each broadcast's provider object.
     */
    private static boolean firstTap = false;

    /**
     * Total time 1000 ms with a 2000 ms interval, so the window lasts one second and only onFinish
     * matters.
     */
    private static CountDownTimer tapTimer = new TapTimer(1000, 2000);

    public OffArea() {
        // nothing to do
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        for (int appWidgetId : appWidgetIds) {
            build(context, appWidgetId, appWidgetManager);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        for (int appWidgetId : appWidgetIds) {
            // Removes each deleted widget's stored configuration row.
            MyQueries.deleteWidgetInstance(context, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Built from the same prefix and key as the action set in build, so taps on the area
        // arrive here.
        if (action != null && action.equals("widget_" + MyData.PREFERENCE_TURN_OFF)) {

            boolean hasAdminPermission = MyData.fetchBoolean(context, MyData.HAS_ADMIN_PERMISSION);

            if (!hasAdminPermission) {

                Intent openAdmin = new Intent(context, AdminHelperActivity.class);
                // NEW_TASK is required to start an activity from a receiver's context.
                openAdmin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(openAdmin);
            } else {

                boolean widgetEnabled = MyData.fetchBoolean(context, MyData.PREFERENCE_TURN_OFF_WIDGET);
                // The first locking tap records that the off widget is in use and broadcasts
                // REASON_WIDGET_OFF once; later taps skip this.
                if (!widgetEnabled) {
                    MyData.saveBoolean(context, MyData.PREFERENCE_TURN_OFF_WIDGET, true);
                    Intent intent1 = new Intent(Reasons.ACTION_REASON);
                    intent1.putExtra(Reasons.REASON, Reasons.REASON_WIDGET_OFF);
                    context.sendBroadcast(intent1);
                }

                // a second tap while the timer runs locks the screen
                if (firstTap) {
                    firstTap = false;
                    // Cancelling drops the pending onFinish, so the next tap starts a fresh
                    // one-second window.
                    tapTimer.cancel();

                    DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                    mDPM.lockNow();
                } else {
                    firstTap = true;
                    tapTimer.start();
                }
            }
            // The tapped instance is redrawn after every tap, including the path that opened
            // AdminHelperActivity.
            int id = intent.getIntExtra("id", AppWidgetManager.INVALID_APPWIDGET_ID);
            build(context, id, AppWidgetManager.getInstance(context));
        } else {
            super.onReceive(context, intent);
        }
    }

    private void build(Context context, int widgetId, AppWidgetManager appWidgetManager) {

        Cursor cursor = MyQueries.getWidgetConfig(context, widgetId);

        // Without a configuration row the instance is not drawn, but the cursor is still closed
        // below.
        if (cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();

            // Index into the R.array.colors palette, so it must be below that array's length.
            int colorPos = cursor.getInt(cursor.getColumnIndex("widget_color"));
            int alpha = cursor.getInt(cursor.getColumnIndex("widget_alpha"));

            int[] colors = context.getResources().getIntArray(R.array.colors);

            RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_off_area);

            int color = colors[colorPos];

            int colorBlue = Color.blue(color);
            int colorRed = Color.red(color);
            int colorGreen = Color.green(color);

            // Converts a percentage to the 0..255 alpha range with integer division, e.g. 50 gives
            // 12750 / 100 = 127 and 100 gives 255.
            int actualAlpha = (255 * alpha) / 100;

            // Only the palette color's red, green and blue are kept; its own alpha is replaced by
            // the stored opacity.
            view.setInt(R.id.area, "setBackgroundColor", Color.argb(actualAlpha, colorRed, colorGreen, colorBlue));

            Intent turnOff = new Intent(context, getClass());
            turnOff.setAction("widget_" + MyData.PREFERENCE_TURN_OFF);
            turnOff.putExtra("id", widgetId);
            // The widget id as request code keeps a separate PendingIntent, and so a separate id
            // extra, for each instance.
            PendingIntent pTurnOff = PendingIntent.getBroadcast(context, widgetId, turnOff, 0);
            view.setOnClickPendingIntent(R.id.area, pTurnOff);

            appWidgetManager.updateAppWidget(widgetId, view);
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Times the double-tap window; when it finishes without a second tap, firstTap goes back to
     * false.
     */
    static class TapTimer extends CountDownTimer {

        TapTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            return;
        }

        @Override
        public void onFinish() {
            firstTap = false;
        }
    }

}
