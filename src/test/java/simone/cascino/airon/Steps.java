package simone.cascino.airon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.os.Looper;
import android.view.View;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDrawable;

import java.util.ArrayList;

/** What the tests do as the system and the user would: place widgets, tap views, let the main thread run. */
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
        android.widget.ImageView image = (android.widget.ImageView) widgets().getViewFor(widgetId).findViewById(viewId);
        return ((ShadowDrawable) shadowOf(image.getDrawable())).getCreatedFromResId();
    }

    /** Clicks the view that shows the given string, as a finger on that button would. */
    static void click(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }

    static boolean locked() {
        return ((android.app.KeyguardManager) app().getSystemService("keyguard")).isKeyguardLocked();
    }
}
