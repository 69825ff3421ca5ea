/*
 * Tests ConfigActivity, the turn-off area's setup screen, which is opened with an
 * APPWIDGET_CONFIGURE intent that carries the widget id. The first open stores the defaults,
 * colour position 0 and alpha 100, and later opens show what is stored. Saving returns RESULT_OK
 * with the id, stores the choice and paints the placed widget. Going back cancels, and recreating
 * the activity keeps choices that were not saved. The last two tests cover the help dialogs and
 * when the unlock button appears.
 */
package simone.cascino.airon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static simone.cascino.airon.Steps.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import simone.cascino.airon.data.MyQueries;
import simone.cascino.airon.util.MyData;
import simone.cascino.airon.widget.OffArea;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {

    /**
     * setup() drives the activity through create, start and resume, so its views and stored
     * defaults are ready when this returns.
     */
    private static ActivityController<ConfigActivity> open(int widgetId) {
        Intent intent = new Intent("android.appwidget.action.APPWIDGET_CONFIGURE").setClass(app(), ConfigActivity.class)
                .putExtra("appWidgetId", widgetId);
        return Robolectric.buildActivity(ConfigActivity.class, intent).setup();
    }

    /**
     * Returns the row as "colour alpha". It calls moveToFirst without checking, so it must only be
     * used once a row for the id exists.
     */
    private static String stored(int widgetId) {
        Cursor cursor = MyQueries.getWidgetConfig(app(), widgetId);
        cursor.moveToFirst();
        String row = cursor.getInt(cursor.getColumnIndex("widget_color")) + " " + cursor.getInt(cursor.getColumnIndex("widget_alpha"));
        cursor.close();
        return row;
    }

    /** The grid position that shows the check, the opacity label and the bar. */
    private static String shown(Activity activity) {
        GridView grid = (GridView) activity.findViewById(R.id.colorGrid);
        int checked = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getView(i, null, grid).findViewById(R.id.check).getVisibility() == View.VISIBLE) checked = i;
        }
        return checked + " " + ((TextView) activity.findViewById(R.id.alphaValue)).getText()
                + " " + ((SeekBar) activity.findViewById(R.id.alphaSetter)).getProgress();
    }

    /**
     * Here colour is a grid position, not a colour value, and alpha is the seek bar's progress.
     */
    private static void choose(Activity activity, int color, int alpha) {
        ((GridView) activity.findViewById(R.id.colorGrid)).performItemClick(null, color, 0);
        ((SeekBar) activity.findViewById(R.id.alphaSetter)).setProgress(alpha);
    }

    @Test
    public void saveStoresPaintsAndBindsTheArea() {
        int id = place(OffArea.class, R.layout.widget_off_area);
        ConfigActivity activity = open(id).get();
        choose(activity, 3, 50);
        click(activity, R.string.dialog_save);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra("appWidgetId", 0));
        assertTrue(activity.isFinishing());
        assertEquals("3 50", stored(id));
        // Stored position 3 indexes R.array.colors. Alpha 50 is painted as 127, which is 50
        // percent of 255 (127.5) truncated.
        int green = app().getResources().getIntArray(R.array.colors)[3];
        View area = widgets().getViewFor(id).findViewById(R.id.area);
        assertEquals(Color.argb(127, Color.red(green), Color.green(green), Color.blue(green)),
                ((ColorDrawable) area.getBackground()).getColor());
        // No admin permission is stored in this test, and the tap on the painted area opens
        // AdminHelperActivity.
        tap(id, R.id.area);
        assertEquals(AdminHelperActivity.class.getName(), opened());
    }

    @Test
    public void backingOutCancels() {
        ConfigActivity activity = open(7).get();
        activity.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void firstOpenStoresDefaultsAndLaterOpensShowTheStoredChoice() {
        // The first open must also write the defaults, because updateWidgetConfig below changes
        // only a row that already exists.
        assertEquals("0 100% 100", shown(open(8).get()));
        assertEquals("0 100", stored(8));
        MyQueries.updateWidgetConfig(app(), 8, 4, 40);
        assertEquals("4 40% 40", shown(open(8).get()));
    }

    @Test
    public void rotationKeepsUnsavedChoices() {
        ActivityController<ConfigActivity> controller = open(9);
        choose(controller.get(), 5, 30);
        // The database still holds the defaults after recreate, so the unsaved choice must come
        // back through the activity's saved state.
        controller.recreate();
        assertEquals("5 30% 30", shown(controller.get()));
        assertEquals("still the defaults", "0 100", stored(9));
    }

    private static void assertExplains(Activity activity, int title, int text) {
        assertEquals(activity.getString(title), shadowOf(dialog()).getTitle());
        assertEquals(activity.getString(text), shadowOf(dialog()).getMessage());
    }

    @Test
    public void helpButtonsAndMenuExplainTheScreen() {
        ConfigActivity activity = open(10).get();
        click(activity, R.string.pref_color);
        assertExplains(activity, R.string.pref_color, R.string.expl_color);
        click(activity, R.string.pref_alpha);
        assertExplains(activity, R.string.pref_alpha, R.string.expl_alpha);
        shadowOf(activity).clickMenuItem(R.id.help);
        idle();
        assertExplains(activity, R.string.pref_area, R.string.expl_area);

        // The negative button of the main help dialog opens the store page of the premium package.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("market://details?id=simone.cascino.aironplus", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Shows ExplanationDialog of the given type and reports whether its negative (unlock) button
     * is visible.
     */
    private static boolean unlockShown(ConfigActivity activity, int type) {
        ExplanationDialog.newInstance(type).show(activity.getSupportFragmentManager(), "");
        idle();
        return dialog().getButton(AlertDialog.BUTTON_NEGATIVE).isShown();
    }

    @Test
    public void unlockOnlyWhilePremiumIsAbsentAndNeverOnTheMainHelp() {
        ConfigActivity activity = open(11).get();
        // Type 3 never shows the unlock button. Type 4 shows the premium text with the button
        // until PREMIUM_VERIFIED is stored, and after that shows the done text without it.
        assertFalse(unlockShown(activity, 3));
        assertTrue(unlockShown(activity, 4));
        assertExplains(activity, R.string.premium, R.string.expl_premium);

        MyData.saveBoolean(activity, MyData.PREMIUM_VERIFIED, true);
        assertFalse(unlockShown(activity, 4));
        assertExplains(activity, R.string.premium, R.string.expl_premium_done);
    }
}
