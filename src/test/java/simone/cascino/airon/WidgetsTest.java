/*
 * Drives the three home-screen widgets under Robolectric by placing them, tapping their views and
 * reading back icons, started or stopped services, opened activities, lock state and reported
 * reasons. The switch widget toggles a stored service-request flag and starts or stops the screen
 * service to match. The off widget and the off area only lock once the admin-permission flag is
 * stored; before that, a tap opens the admin helper activity. placeArea stores a colour and alpha
 * row for a new area widget, then sends an update so the view is built from that row. State
 * carries over between taps within a test, so the order of steps matters.
 */
package simone.cascino.airon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static simone.cascino.airon.Steps.*;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import simone.cascino.airon.data.MyQueries;
import simone.cascino.airon.remote.ScreenService;
import simone.cascino.airon.util.MyData;
import simone.cascino.airon.util.Reasons;
import simone.cascino.airon.widget.HomeSwitch;
import simone.cascino.airon.widget.OffArea;
import simone.cascino.airon.widget.OffSwitch;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @Test
    public void screenSwitchTapStartsAndStopsTheService() {
        int id = place(HomeSwitch.class, R.layout.widget_homeswitch);
        assertEquals(R.drawable.ic_av_play_circle_outline, icon(id, R.id.action));

        tap(id, R.id.action);
        assertTrue(MyData.fetchBoolean(app(), MyData.SERVICE_REQUEST_ON));
        // The first tap must both set the request flag and start the service, and the icon then
        // switches to pause.
        assertEquals(ScreenService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertEquals(R.drawable.ic_av_pause_circle_outline, icon(id, R.id.action));

        tap(id, R.id.action);
        assertFalse(MyData.fetchBoolean(app(), MyData.SERVICE_REQUEST_ON));
        assertEquals(ScreenService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(R.drawable.ic_av_play_circle_outline, icon(id, R.id.action));
        // Both the start tap and the stop tap are reported with the widget-switch reason, hence 2.
        assertEquals(2, sent(Reasons.ACTION_REASON, Reasons.REASON_WIDGET_SWITCH));
    }

    @Test
    public void turnOffWidgetAsksForAdminThenLocks() {
        int id = place(OffSwitch.class, R.layout.widget_homeswitch);
        assertEquals(R.drawable.ic_power, icon(id, R.id.action));
        tap(id, R.id.action);
        // Without the admin flag, a tap opens the helper activity instead of locking.
        assertEquals(AdminHelperActivity.class.getName(), opened());
        assertFalse(locked());

        MyData.saveBoolean(app(), MyData.HAS_ADMIN_PERMISSION, true);
        tap(id, R.id.action);
        assertTrue(locked());
        // Once the flag is saved, a tap locks directly and opens nothing.
        assertNull(opened());
        assertTrue(MyData.fetchBoolean(app(), MyData.PREFERENCE_TURN_OFF_WIDGET));
        tap(id, R.id.action);
        // The third tap locks again but adds no new widget-off reason, so the count stays at 1.
        assertEquals("only the first locking tap reports", 1, sent(Reasons.ACTION_REASON, Reasons.REASON_WIDGET_OFF));
    }

    private static int placeArea(int color, int alpha) {
        int id = place(OffArea.class, R.layout.widget_off_area);
        MyQueries.saveWidgetConfig(app(), id, color, alpha);
        // The update names only the new id, so the widget reads the row just saved for it before
        // the checks run.
        app().sendBroadcast(new Intent("android.appwidget.action.APPWIDGET_UPDATE")
                .setClass(app(), OffArea.class).putExtra("appWidgetIds", new int[]{id}));
        idle();
        return id;
    }

    @Test
    public void areaShowsStoredColourAndLocksOnDoubleTapOnly() {
        int id = placeArea(2, 50);
        int shown = ((ColorDrawable) widgets().getViewFor(id).findViewById(R.id.area).getBackground()).getColor();
        int red = app().getResources().getIntArray(R.array.colors)[2];
        // Alpha 50 becomes 127 of 255 (50 × 255 / 100 = 127.5, truncated), combined with the RGB
        // of entry 2 of the colors array.
        assertEquals(Color.argb(127, Color.red(red), Color.green(red), Color.blue(red)), shown);

        tap(id, R.id.area);
        assertEquals(AdminHelperActivity.class.getName(), opened());

        MyData.saveBoolean(app(), MyData.HAS_ADMIN_PERMISSION, true);
        tap(id, R.id.area);
        // Advancing the main looper by 1.1 s pushes the next tap outside the one-second double-tap
        // window, so that tap starts a new pair instead of locking. The tap after it, with no time
        // passing, completes the pair.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        tap(id, R.id.area);
        assertFalse("taps more than a second apart", locked());
        tap(id, R.id.area);
        assertTrue(locked());
    }

    @Test
    public void removingTheAreaDeletesItsRow() {
        int id = placeArea(1, 80);
        // Deleting the widget must remove its stored colour row, leaving an empty cursor for that
        // id.
        app().sendBroadcast(new Intent("android.appwidget.action.APPWIDGET_DELETED")
                .setClass(app(), OffArea.class).putExtra("appWidgetId", id));
        idle();
        assertEquals(0, MyQueries.getWidgetConfig(app(), id).getCount());
    }
}
