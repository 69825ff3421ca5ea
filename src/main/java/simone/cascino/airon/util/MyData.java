/*
 * Wraps the app's default SharedPreferences in static typed save and fetch helpers, and names the
 * keys the rest of the app uses for settings and state flags. Each save opens its own editor and
 * commits synchronously, so the value is stored when the call returns and a fetch right after sees
 * it. All helpers read and write the same default preferences file, so each key here is shared by
 * every component that uses it. getVibrationValue separately maps a setting index to a duration.
 */
package simone.cascino.airon.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MyData {

    /**
     * Also used as the action of the broadcast sent when flip mode is enabled, so this string is
     * both a preference key and an intent action; the same holds for PREFERENCE_TURN_OFF and
     * PREFERENCE_TURN_ON.
     */
    public static final String PREFERENCE_FLIP = "flip";
    public static final String PREFERENCE_M_FIX = "airon_m_fix";
    public static final String PREFERENCE_VIBRATION_ON = "vibration";
    public static final String PREFERENCE_VIBRATION_OFF = "vibration_off";
    public static final String PREFERENCE_STRATEGY = "off_strategy";
    public static final String PREFERENCE_TURN_OFF = "turn_off";
    /**
     * Set to true by a lock widget on its first tap with admin permission; the widgets broadcast
     * REASON_WIDGET_OFF only on that first change.
     */
    public static final String PREFERENCE_TURN_OFF_WIDGET = "airon_turn_off_widget";
    public static final String PREFERENCE_LAND = "airon_disable_land";
    public static final String PREFERENCE_TURN_ON = "airon_turn_on";
    public static final String PREFERENCE_DELAY = "flip_delay";
    public static final String PREFERENCE_DELAY_SETTER = "airon_flip_delay_setter";
    public static final String PREFERENCE_HOLD_TIME = "cover_off_time";
    public static final String PREFERENCE_AMBIENT = "airon_ambient";
    public static final String PREFERENCE_VOICE = "voice";
    public static final String PREMIUM_VERIFIED = "premium_is_present";
    public static final String SERVICE_ON = "service_on";
    public static final String SERVICE_REQUEST_ON = "request_on";
    public static final String HAS_ADMIN_PERMISSION = "is_admin";
    public static final String CHANGELOG = "changelog";
    /**
     * restoreDefault sets both detection counts to 1 when PREFERENCE_M_FIX is true and to 2
     * otherwise.
     */
    public static final String PREFERENCE_DETECTIONS_ON = "swipe_num";
    public static final String PREFERENCE_DETECTIONS_OFF = "swipe_num_off";
    public static final String MIN_VALUE = "min";

    public static final String EXPLANATION = "explanation";

    /**
     * commit() blocks until the write finishes, unlike apply(), so callers may read the value back
     * immediately.
     */
    public static void saveBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor p = PreferenceManager.getDefaultSharedPreferences(context).edit();
        p.putBoolean(key, value);
        p.commit();
    }

    public static void saveFloat(Context context, String key, float value) {
        SharedPreferences.Editor p = PreferenceManager.getDefaultSharedPreferences(context).edit();
        p.putFloat(key, value);
        p.commit();
    }

    public static void saveInt(Context context, String key, int value) {
        SharedPreferences.Editor p = PreferenceManager.getDefaultSharedPreferences(context).edit();
        p.putInt(key, value);
        p.commit();
    }

    /**
     * A key that was never saved reads as false.
     */
    public static boolean fetchBoolean(Context context, String key) {
        boolean value = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
        return value;
    }

    public static boolean fetchBoolean(Context context, String key, boolean def) {
        boolean value = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key,
                def);
        return value;
    }

    public static float fetchFloat(Context context, String key, float def) {
        float value = PreferenceManager.getDefaultSharedPreferences(context).getFloat(key, def);
        return value;
    }

    public static int fetchInt(Context context, String key, int def) {
        int value = PreferenceManager.getDefaultSharedPreferences(context).getInt(key, def);
        return value;
    }

    /**
     * Turns a position from 0 to 4 into milliseconds in steps of 100, e.g. position 3 gives 300;
     * any other position matches no case and returns the initial 0.
     */
    public static long getVibrationValue(int position) {
        long result = 0;
        switch (position) {
            case 0x00:
                result = 0;
                break;
            case 0x01:
                result = 100;
                break;
            case 0x02:
                result = 200;
                break;
            case 0x03:
                result = 300;
                break;
            case 0x04:
                result = 400;
                break;
        }

        return result;
    }

}
