/*
 * Keeps the app's stored data in one SQLite database with two tables: one row per widget id
 * holding its colour and alpha, and a single-column table of excluded package names. Every public
 * method goes through database(), which keeps one shared helper and opens a writable database from
 * it. A widget row must first be created with saveWidgetConfig before updateWidgetConfig can
 * change it. Package names are inserted one row each. The Cursors returned by the two query
 * methods belong to the caller, who must close them.
 */
package simone.cascino.airon.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * Stored data: the color and alpha of each turn-off area widget, and the packages excluded from
 * the screen service.
 */
public class MyQueries {

    private static final String WIDGETS = "widgets";
    private static final String EXCLUDED = "excluded";

    /**
     * Creates both tables the first time the database file is opened at version 1.
     */
    private static class Helper extends SQLiteOpenHelper {

        private final Context context;

        Helper(Context context) {
            super(context, "airon.db", null, 1);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + WIDGETS + " (widget_id INTEGER PRIMARY KEY, widget_color INTEGER, widget_alpha INTEGER)");
            db.execSQL("CREATE TABLE " + EXCLUDED + " (packages TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Shared by all calls, and built lazily by database(); the synchronized method keeps two
     * threads from each building a helper at once.
     */
    private static Helper helper;

    private static synchronized SQLiteDatabase database(Context context) {
        Context app = context.getApplicationContext();
        // Comparing against the application context, not the caller's, lets activities, services
        // and receivers share one helper; a different application context, as in a new test run,
        // gets a fresh helper.
        if (helper == null || helper.context != app) {
            helper = new Helper(app);
        }
        return helper.getWritableDatabase();
    }

    public static Cursor getWidgetConfig(Context context, int widgetId) {
        return database(context).query(WIDGETS, new String[]{"widget_color", "widget_alpha"},
                "widget_id = ?", new String[]{String.valueOf(widgetId)}, null, null, null);
    }

    private static ContentValues widgetValues(int color, int alpha) {
        ContentValues values = new ContentValues();
        values.put("widget_color", color);
        values.put("widget_alpha", alpha);
        return values;
    }

    /**
     * widget_id is the primary key, so SQLiteDatabase.insert on an id that is already stored fails
     * by returning -1 and keeps the old values; existing rows need updateWidgetConfig.
     */
    public static void saveWidgetConfig(Context context, int widgetId, int color, int alpha) {
        ContentValues values = widgetValues(color, alpha);
        values.put("widget_id", widgetId);
        database(context).insert(WIDGETS, null, values);
    }

    /**
     * Changes nothing when no row with this id was saved before.
     */
    public static void updateWidgetConfig(Context context, int widgetId, int color, int alpha) {
        database(context).update(WIDGETS, widgetValues(color, alpha), "widget_id = ?",
                new String[]{String.valueOf(widgetId)});
    }

    public static void deleteWidgetInstance(Context context, int widgetId) {
        database(context).delete(WIDGETS, "widget_id = ?", new String[]{String.valueOf(widgetId)});
    }

    public static Cursor getAllSavedPackages(Context context) {
        return database(context).query(EXCLUDED, new String[]{"packages"}, null, null, null, null, null);
    }

    /**
     * The packages column has no unique constraint, so saving a name twice stores two rows;
     * deletePackages would then remove both.
     */
    public static void savePackages(Context context, List<String> packages) {
        SQLiteDatabase db = database(context);
        for (String packageName : packages) {
            ContentValues values = new ContentValues();
            values.put("packages", packageName);
            db.insert(EXCLUDED, null, values);
        }
    }

    public static void deleteAll(Context context) {
        database(context).delete(EXCLUDED, null, null);
    }

    /**
     * Returns how many rows were removed, which is 0 when the name is not stored.
     */
    public static int deletePackages(Context context, String packageName) {
        return database(context).delete(EXCLUDED, "packages = ?", new String[]{packageName});
    }
}
