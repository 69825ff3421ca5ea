package simone.cascino.airon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDrawable;

import java.util.ArrayList;

/** What the tests do as the system and the user would, and what they read back. */
final class Steps {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app()));
    }

    static int place(Class<? extends AppWidgetProvider> provider, int layout) {
        return widgets().createWidget(provider, layout);
    }

    /** Taps the view of a placed widget, which sends its PendingIntent, and lets the receiver run. */
    static void tap(int widgetId, int viewId) {
        widgets().getViewFor(widgetId).findViewById(viewId).performClick();
        idle();
    }

    static int icon(int widgetId, int viewId) {
        ImageView image = (ImageView) widgets().getViewFor(widgetId).findViewById(viewId);
        return ((ShadowDrawable) shadowOf(image.getDrawable())).getCreatedFromResId();
    }

    /** Clicks the view that shows the given string. */
    static void click(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String opened() {
        Intent next = shadowOf(app()).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** How many broadcasts of the action went out with that reason (-1: with none). */
    static int sent(String action, int reason) {
        int count = 0;
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction()) && intent.getIntExtra("reason", -1) == reason) count++;
        }
        return count;
    }

    static boolean locked() {
        return ((KeyguardManager) app().getSystemService("keyguard")).isKeyguardLocked();
    }
}
