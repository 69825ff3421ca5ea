/*
 * Uses the Steps helpers to place each widget through the shadow AppWidgetManager and reads back
 * what it draws. For the two switch widgets it prints the resource entry name of the icon on their
 * action view. For the area widget it prints the background colour in hex. Both switches use the
 * homeswitch layout. The area is placed first and then saved through ConfigActivity, so the colour
 * it prints is the one the setup screen stored and painted.
 */
package simone.cascino.airon;

import static simone.cascino.airon.Steps.*;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import simone.cascino.airon.widget.HomeSwitch;
import simone.cascino.airon.widget.OffArea;
import simone.cascino.airon.widget.OffSwitch;

/**
 * Starts the app as a home screen does: places its three widgets, the turn-off area through its
 * setup screen, and prints what each one shows. Run it with `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void placeTheWidgets() {
        // Each place call returns the new widget id that the later lookups use.
        int screenSwitch = place(HomeSwitch.class, R.layout.widget_homeswitch);
        int turnOff = place(OffSwitch.class, R.layout.widget_homeswitch);
        int area = place(OffArea.class, R.layout.widget_off_area);

        // The configure intent carries the area's id, so the save stores and paints that widget.
        Intent configure = new Intent("android.appwidget.action.APPWIDGET_CONFIGURE")
                .setClass(app(), ConfigActivity.class).putExtra("appWidgetId", area);
        click(Robolectric.buildActivity(ConfigActivity.class, configure).setup().get(), R.string.dialog_save);

        // icon() returns the resource id the drawable was created from, and getResourceEntryName
        // turns it into its name.
        System.out.println("screen switch widget " + screenSwitch + ": "
                + app().getResources().getResourceEntryName(icon(screenSwitch, R.id.action)));
        System.out.println("turn-off widget " + turnOff + ": "
                + app().getResources().getResourceEntryName(icon(turnOff, R.id.action)));
        ColorDrawable colour = (ColorDrawable) widgets().getViewFor(area).findViewById(R.id.area).getBackground();
        // Integer.toHexString drops leading zeros, so a colour with a low alpha byte prints fewer
        // than eight digits.
        System.out.println("turn-off area widget " + area + ": colour #" + Integer.toHexString(colour.getColor()));
    }
}
